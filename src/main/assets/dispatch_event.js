try { window.dispatchEvent(new CustomEvent('{type}', { detail: '{detail}' })); } catch (e) {}
