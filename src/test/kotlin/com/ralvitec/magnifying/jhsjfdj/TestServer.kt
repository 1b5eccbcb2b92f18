package com.ralvitec.magnifying.jhsjfdj

import standin.StandInServer

/** One stand-in server for the whole test run; the app's network client is pointed at it (api.host). */
object TestServer {
    val server: StandInServer by lazy {
        StandInServer.start().also { System.setProperty("api.host", "127.0.0.1:${it.port}") }
    }
}
