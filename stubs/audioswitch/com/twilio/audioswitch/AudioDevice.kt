// Stand-in for audioswitch's AudioDevice (com.twilio.audioswitch): the outputs the meeting picks from.
package com.twilio.audioswitch

sealed class AudioDevice {
    class Speakerphone : AudioDevice()
    class Earpiece : AudioDevice()
}
