package live.hms.video.stream.local

import live.hms.video.media.settings.HMSSimulcastLayer

/*
Simulcast stream can have a list of HMSTracks. The tracks
can be added and removed.
SimulcastStream can be used for applying simulcast quality.
 */
class SimulcastStream protected constructor() : BaseStream(throw NullPointerException()) {

    suspend fun applySimulcastLayer(layer:HMSSimulcastLayer){
        throw NullPointerException()
    }

}
