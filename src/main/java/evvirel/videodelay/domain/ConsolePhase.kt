/*
 * Defines three named console states: waiting, ready and running.
 */
package evvirel.videodelay.domain

enum class ConsolePhase { waiting, ready, running }
