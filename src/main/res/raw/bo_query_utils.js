// Builds the business object query that DataManager.queryBOs and DataManager.countBOs take.
function createBOQuery(applicationname, poolname, selection, selectionArgs) {
    return {applicationname: applicationname, poolname: poolname, selection: selection, selectionArgs: selectionArgs};
}
