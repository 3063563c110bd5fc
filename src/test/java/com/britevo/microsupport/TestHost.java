package com.britevo.microsupport;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * Test helper: runs the server stand-in as the README does, and waits on MicroNative's send
 * threads.
 */
public class TestHost
{
    public static int FreePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            return socket.getLocalPort();
        }
    }

    /** Starts stubs/GameServer.java on port, serving folder, and waits until it answers. */
    public static Process StartServer(int port, File folder) throws Exception
    {
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java", "" + port, folder.getPath())
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 300; i++)
        {
            try (Socket socket = new Socket("127.0.0.1", port))
            {
                return server;
            }
            catch (Exception notYet)
            {
                Thread.sleep(100);
            }
        }
        server.destroy();
        throw new AssertionError("server stand-in did not start on port " + port);
    }

    /** Waits, for 30 s at most, until a thread running MicroNative's code has been seen and has ended. */
    public static void AwaitSend() throws InterruptedException
    {
        boolean seen = false;
        for (int i = 0; i < 1500; i++)
        {
            boolean running = Thread.getAllStackTraces().values().stream().anyMatch(stack ->
                Arrays.stream(stack).anyMatch(frame -> frame.getClassName().split("\\$")[0].equals(MicroNative.class.getName())));
            if (seen && !running)
            {
                return;
            }
            seen |= running;
            Thread.sleep(20);
        }
        throw new AssertionError("no MicroNative send ended within 30 s");
    }
}
