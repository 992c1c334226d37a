/*
 * SockWorks calls BufferArrived on the main thread and BufferSent from its sender thread.
 */
package com.gartario.capturix;

public interface SocketClient {

    void BufferSent();

    void BufferArrived(BufferDescr Buffer);

}
