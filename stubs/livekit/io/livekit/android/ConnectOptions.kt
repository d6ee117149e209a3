// Stand-in for LiveKit's ConnectOptions (io.livekit.android): the defaults are all the code passes.
package io.livekit.android

class ConnectOptions
