// Stand-in for the host IDE platform: the session of a connected client.
package com.intellij.openapi.client

class ClientAppSession(val clientId: String)
