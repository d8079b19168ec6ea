/*
 * Stand-in for the uni-app runtime's error type, which reaches the JavaScript side as a thrown error.
 */
package io.dcloud.uts

class UTSError(message: String) : Exception(message)
