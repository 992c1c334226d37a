/*
 * Start binds a TCP server on PORT; its accept thread makes each new connection the current
 * Teacher and gives it a reader thread. The reader frames buffers by their header and posts each
 * one, on the main thread, to the SocketClient registered for its type. WriteBuffer fills the
 * header and sends on one executor thread, over the current connection or by UDP.
 */
package com.gartario.capturix;

import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The teacher connects to PORT; that connection's peer is the server address. Each buffer travels
 * as its PACKET_HEADER_SIZE header (Size, BufferType, Tag, Timestamp, 0) and Size payload bytes.
 */
public class SockWorks {

    public static final int PORT = 17020;

    private ServerSocket Server;
    /**
     * Volatile because the accept thread sets it while the main and sender threads read it; the
     * newest connection replaces older ones, whose readers keep running.
     */
    private volatile Socket Teacher;
    private DatagramSocket Datagrams;
    private final SocketClient[] Clients = new SocketClient[BufferDescr.BUFFER_TYPE_MAX + 1];
    private final Handler MainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService Sender = Executors.newSingleThreadExecutor();

    void Register(int BufferType, SocketClient Client){
        Clients[BufferType] = Client;
    }

    void Start(){
        try {
            Server = new ServerSocket();
            // Reuse must be set before bind so the port can be bound again while an earlier socket
            // on it is still closing.
            Server.setReuseAddress(true);
            Server.bind(new InetSocketAddress(PORT));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        new Thread(() -> {
            while (true) {
                try {
                    Socket S = Server.accept();
                    Teacher = S;
                    // The reader gets S, not the field, so it stays on its own socket after a
                    // newer connection replaces Teacher.
                    new Thread(() -> Read(S)).start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void Read(Socket S){
        try {
            DataInputStream In = new DataInputStream(S.getInputStream());
            byte[] Header = new byte[BufferDescr.PACKET_HEADER_SIZE];
            while (true) {
                In.readFully(Header);
                ByteBuffer H = ByteBuffer.wrap(Header).order(ByteOrder.LITTLE_ENDIAN);
                int Size = H.getInt(0);
                // An out-of-range size ends reading for this connection; the socket itself is not
                // closed here.
                if (Size < 0 || Size > BufferDescr.PACKET_MAX_SIZE) {
                    break;
                }
                BufferDescr Buf = new BufferDescr();
                Buf.AllocData(Size);
                // The payload is read in after a header-sized gap, the same array layout
                // WriteBuffer sends from.
                In.readFully(Buf.Data.array(), BufferDescr.PACKET_HEADER_SIZE, Size);
                Buf.Addr = S.getInetAddress();
                Buf.BufferType = H.getInt(4);
                Buf.Tag = H.getInt(8);
                Buf.Timestamp = H.getInt(12);
                Buf.State = BufferDescr.BUFFER_STATE_FULL;
                // Type 0 and unregistered types are read and dropped, keeping the stream in step;
                // BufferArrived runs on the main thread, where it can start activities.
                if (Buf.BufferType > 0 && Buf.BufferType < Clients.length && Clients[Buf.BufferType] != null) {
                    SocketClient Client = Clients[Buf.BufferType];
                    MainHandler.post(() -> Client.BufferArrived(Buf));
                }
            }
        } catch (IOException e) {
            // the teacher has gone
        }
    }

    public InetAddress GetServerAddress(){
        Socket S = Teacher;
        return S == null ? null : S.getInetAddress();
    }

    public InetAddress GetLocalAddress(){
        Socket S = Teacher;
        return S == null ? null : S.getLocalAddress();
    }

    public int GetServerAddressAsInt(){
        return AsInt(GetServerAddress());
    }

    public int GetLocalAddressAsInt(){
        return AsInt(GetLocalAddress());
    }

    // putInt (little-endian) writes the result back in getAddress() order
    private static int AsInt(InetAddress Addr){
        return Addr == null ? 0 : ByteBuffer.wrap(Addr.getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public void WriteBuffer(BufferDescr Buf){
        Buf.Data.putInt(0, Buf.Size);
        Buf.Data.putInt(4, Buf.BufferType);
        Buf.Data.putInt(8, Buf.Tag);
        Buf.Data.putInt(12, Buf.Timestamp);
        Buf.Data.putInt(16, 0);
        // Buf.Data is sent later from the executor, so the caller must not change it after this
        // call.
        int Length = BufferDescr.PACKET_HEADER_SIZE + Buf.Size;
        Sender.execute(() -> {
            try {
                if (Buf.ForceUDP) {
                    if (Datagrams == null) {
                        Datagrams = new DatagramSocket();
                    }
                    Datagrams.send(new DatagramPacket(Buf.Data.array(), Length, Buf.Addr, PORT));
                } else {
                    Socket S = Teacher;
                    if (S == null) {
                        // With no connection the buffer is dropped and BufferSent is not called.
                        return;
                    }
                    S.getOutputStream().write(Buf.Data.array(), 0, Length);
                }
                // BufferSent runs on the sender thread, not on the main thread as BufferArrived
                // does.
                SocketClient Client = Clients[Buf.BufferType];
                if (Client != null) {
                    Client.BufferSent();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

}
