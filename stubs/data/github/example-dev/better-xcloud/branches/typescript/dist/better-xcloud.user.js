// ==UserScript==
// @name         Stand-in userscript (beta)
// @version      beta
// @match        https://www.xbox.com/*
// @run-at       document-start
// ==/UserScript==
window.BX_STUB_SCRIPT = "typescript";
/* ADDITIONAL CODE */
