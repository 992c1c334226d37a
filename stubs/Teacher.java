/*
 * A plain stand-in for the teacher's desktop program, which is not rebuilt here. It connects to the
 * student app, sends what is typed as the app's LOGIC buffers, and prints what the app sends back:
 * a roll call's name, an answered test's INI text and each input record.
 *   java stubs/Teacher.java [host] [port]     then type: rollcall | message TEXT | test FILE.ini
 */
package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class Teacher implements Closeable {

    /** Every line printed, for a test that uses the stand-in as the app's peer. */
    public final BlockingQueue<String> Received = new LinkedBlockingQueue<>();
    private final DatagramSocket Udp;
    private final Socket Tcp;

    public Teacher(String Host, int Port) throws IOException {
        Udp = new DatagramSocket(Port);
        Tcp = new Socket(Host, Port);
        new Thread(this::ReadTcp).start();
        new Thread(this::ReadUdp).start();
    }

    public static void main(String[] Args) throws Exception {
        try (Teacher T = new Teacher(Args.length > 0 ? Args[0] : "localhost",
                Args.length > 1 ? Integer.parseInt(Args[1]) : 17020)) {
            BufferedReader In = new BufferedReader(new InputStreamReader(System.in));
            for (String Line; (Line = In.readLine()) != null; ) {
                if (Line.equals("rollcall")) {
                    T.RollCall();
                } else if (Line.startsWith("message ")) {
                    T.Message(Line.substring(8));
                } else if (Line.startsWith("test ")) {
                    T.Test(Files.readString(Path.of(Line.substring(5))));
                } else {
                    System.out.println("rollcall | message TEXT | test FILE.ini");
                }
            }
        }
    }

    public void RollCall() throws IOException {
        Send("TeachLab", 1006, new byte[0]);
    }

    public void Message(String Text) throws IOException {
        byte[] Chars = Text.getBytes(StandardCharsets.UTF_16LE);
        int Padding = (Chars.length + 2 + 4) % 4;
        ByteBuffer Body = Le(4 + Chars.length + 2 + Padding + 4);
        Body.putInt(Chars.length + 2).put(Chars);
        Send("TeachLab", 1005, Body.array());
    }

    public void Test(String Ini) throws IOException {
        byte[] Plain = Ini.getBytes(StandardCharsets.UTF_16LE);
        Deflater Packer = new Deflater();
        Packer.setInput(Plain);
        Packer.finish();
        byte[] Packed = new byte[Plain.length + 64];
        int PackedSize = Packer.deflate(Packed);
        Packer.end();
        Send("StudentTestExcel", 1001, Le(8 + PackedSize).putInt(Plain.length).putInt(PackedSize)
                .put(Packed, 0, PackedSize).array());
    }

    private synchronized void Send(String App, int Cmd, byte[] Body) throws IOException {
        byte[] Name = App.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer Payload = Le(12 + Name.length + 1 + 16 + Body.length);
        Payload.putInt(45).put(Tcp.getInetAddress().getAddress()).putInt(0).put(Name).put((byte) 0);
        Payload.putInt(12 + Body.length).putInt(Cmd).putInt(0).putInt(0).put(Body);
        ByteBuffer Header = Le(20).putInt(Payload.capacity()).putInt(4);
        Tcp.getOutputStream().write(Header.array());
        Tcp.getOutputStream().write(Payload.array());
    }

    private void ReadTcp() {
        try {
            DataInputStream In = new DataInputStream(Tcp.getInputStream());
            byte[] Header = new byte[20];
            while (true) {
                In.readFully(Header);
                byte[] Payload = new byte[Le(Header).getInt()];
                In.readFully(Payload);
                ByteBuffer P = Le(Payload);
                P.position(12);
                StringBuilder App = new StringBuilder();
                for (byte B = P.get(); B != 0; B = P.get()) {
                    App.append((char) B);
                }
                P.getInt();
                int Cmd = P.getInt();
                P.position(P.position() + 8);
                if (Cmd == 1006) {
                    byte[] Chars = new byte[P.getInt() - 2];
                    P.get(Chars);
                    Print("rollcall " + new String(Chars, StandardCharsets.UTF_16LE));
                } else if (Cmd == 1001) {
                    byte[] Plain = new byte[P.getInt()];
                    Inflater Unpacker = new Inflater();
                    Unpacker.setInput(Payload, P.position() + 4, P.getInt());
                    Unpacker.inflate(Plain);
                    Unpacker.end();
                    Print("test " + new String(Plain, StandardCharsets.UTF_16LE));
                } else {
                    Print("logic " + App + " " + Cmd);
                }
            }
        } catch (IOException | DataFormatException e) {
            Print("closed");
        }
    }

    private void ReadUdp() {
        byte[] Datagram = new byte[1024];
        try {
            while (true) {
                DatagramPacket Packet = new DatagramPacket(Datagram, Datagram.length);
                Udp.receive(Packet);
                ByteBuffer P = Le(Datagram);
                P.position(28);
                int Type = P.getInt();
                if (Type == 0) {
                    Print(String.format("mouse %d %d %x", P.getInt(), P.getInt(), P.getInt(44)));
                } else {
                    Print(String.format("key %d %d %x", P.getShort(), P.getShort(), P.getInt()));
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void Print(String Line) {
        System.out.println(Line);
        Received.add(Line);
    }

    private static ByteBuffer Le(int Size) {
        return ByteBuffer.allocate(Size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer Le(byte[] Data) {
        return ByteBuffer.wrap(Data).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    public void close() throws IOException {
        Tcp.close();
        Udp.close();
    }
}
