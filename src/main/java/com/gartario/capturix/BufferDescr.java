/*
 * Describes one packet buffer: its destination, its byte data and state, type, tag and timing
 * fields. Both allocators reserve PACKET_HEADER_SIZE bytes in front of the payload and leave the
 * position just after them, so callers write the payload first in little-endian order. Size
 * records the payload capacity only; AllocData(128) gives capacity 148 with position 20.
 */
package com.gartario.capturix;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BufferDescr { 

    public static int BUFFER_STATE_FREE = 0;
    public static int BUFFER_STATE_LOCKED = 1;
    public static int BUFFER_STATE_FULL = 2;
    public static int BUFFER_STATE_PROXY = 3;

    public static int BUFFER_TYPE_UPDATE = 1;
    public static int BUFFER_TYPE_VIDEO = 2;
    public static int BUFFER_TYPE_INPUT = 3;
    public static int BUFFER_TYPE_LOGIC = 4;
    public static int BUFFER_TYPE_CURSOR = 5;
    public static int BUFFER_TYPE_SOUND = 6;
    public static int BUFFER_TYPE_MAX = BUFFER_TYPE_SOUND;

    public static int PACKET_HEADER_SIZE = 20;

    public static int PACKET_MAX_SIZE = 64980;

    public InetAddress Addr;
    public ByteBuffer Data;
    public int Size;
    public int Position;
    public int State;
    public int BufferType;
    public int Tag;
    public int Timestamp;
    public boolean ForceUDP;

    public BufferDescr(){
    }

    public void AllocData(int Size){
        Data = ByteBuffer.allocate(PACKET_HEADER_SIZE + Size);
        Data.position(PACKET_HEADER_SIZE);
        Data.order(ByteOrder.LITTLE_ENDIAN);
        this.Size = Size;
    }

    public void AllocDirectData(int Size){
        // Same layout as AllocData, but on a direct buffer, which need not expose a backing array.
        Data = ByteBuffer.allocateDirect(PACKET_HEADER_SIZE + Size);
        Data.position(PACKET_HEADER_SIZE);
        Data.order(ByteOrder.LITTLE_ENDIAN);
        this.Size = Size;
    }

}
