package com.gardetix.rpm.gateway

class DiscordGateway {
    fun setPresence(activity: RpcActivity?) {}
}
