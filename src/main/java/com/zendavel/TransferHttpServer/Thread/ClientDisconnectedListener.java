package com.zendavel.TransferHttpServer.Thread;

/**
 * A download that serves one client connection: the server tells it when that connection is gone
 * (it is kept in the request context as "ClientDisconnectedListenerAttrName").
 */
public interface ClientDisconnectedListener
{
	void onClientDisconnected();
}
