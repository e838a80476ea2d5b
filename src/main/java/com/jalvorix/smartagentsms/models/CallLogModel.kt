package com.jalvorix.smartagentsms.models

/**
 * One call of the call log: type is "INCOMING", "OUTGOING", "MISSED" or null for any other call.
 */
class CallLogModel(
    var name: String?,
    var contact: String?,
    var duration: String?,
    var type: String?
)
