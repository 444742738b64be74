try { window.dispatchEvent(new CustomEvent('nativeExternalLoginStarted')); } catch (e) {}
