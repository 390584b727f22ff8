/*
 * Added at the main script's marker by UserscriptUtil, which fills in the flags as JSON and
 * whether the back button is remapped. With the remap on, MainActivity calls backButtonDown and
 * backButtonUp on the back key, and the page gets them as the Escape key.
 */
window.BX_FLAGS = [[BX_FLAGS]];

if ([[REMAP_BACK_BUTTON]]) {
    const dispatchEscapeKey = (type) => {
        const target = document.activeElement || document;
        target.dispatchEvent(new KeyboardEvent(type, {
            key: 'Escape',
            code: 'Escape',
            keyCode: 27,
            which: 27,
            bubbles: true,
            cancelable: true,
        }));
    };

    window.backButtonDown = () => dispatchEscapeKey('keydown');
    window.backButtonUp = () => dispatchEscapeKey('keyup');
}
