/*
 * Module-internal exception with no message or cause, so it is told apart only by its type.
 */
package evvirel.videodelay.domain

internal class LinkDecodingFailure : Exception()
