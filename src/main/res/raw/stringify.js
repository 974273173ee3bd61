// Turns a script value into its JSON text, e.g. for logging.
function stringify(value) {
    return JSON.stringify(value);
}
