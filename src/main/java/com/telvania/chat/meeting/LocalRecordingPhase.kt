/*
 * Recording lifecycle stages; startError permits a new start only from IDLE.
 */
package com.telvania.chat.meeting

enum class LocalRecordingPhase { IDLE, STARTING, RECORDING, STOPPING }
