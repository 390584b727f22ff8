// ==UserScript==
// @name         Stand-in userscript
// @version      5.9.0
// @match        https://www.xbox.com/*
// @run-at       document-start
// ==/UserScript==
window.BX_STUB_SCRIPT = "v5.9.0";
/* ADDITIONAL CODE */
