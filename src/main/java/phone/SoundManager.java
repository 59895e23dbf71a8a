/*
 * Streams raw PCM audio both ways over one TCP socket. Capture reads the microphone and writes to
 * the socket. PlayBack reads the socket and writes to the speaker. Both share the socket, and
 * whichever finishes first closes it in its finally block. The other thread's blocked read or
 * write then fails and its loop ends. stop only clears the loop flags, so each thread exits at its
 * next flag check.
 */
package phone;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JOptionPane;

public final class SoundManager {
    private final Socket s;
    private final Capture capture;
    private final PlayBack playBack;
    /**
     * 44100 Hz, 16-bit, mono, signed, big-endian is 88200 bytes per second in each direction. No
     * header is sent, so both peers must use this same format.
     */
    private static final AudioFormat format = new AudioFormat(44100, 16, 1, true, true);

    public SoundManager(Socket s) {
        this.s = s;
        capture = new Capture(s);
        playBack = new PlayBack(s);
    }
    public void stop(){
        capture.stop0();
        playBack.stop0();
    }
    public void startAsServer() {
        capture.start0();
        playBack.start0();
    }

    public void startAsClient() {
        // The client starts playback before capture, while startAsServer uses the reverse order.
        playBack.start0();
        capture.start0();
    }
    public static SoundManager waitConnection(int port){
        // try-with-resources closes the listening socket after one accept, so each call serves one
        // peer, and the accepted socket stays open.
        try (final var server = new ServerSocket(port)) {
            return new SoundManager(server.accept());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    public static SoundManager getConnection(String ip,int port){
        try {
            return new SoundManager(new Socket(ip,port));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    class Capture implements Runnable {
        /**
         * volatile lets the loop see the null that stop0 writes from another thread.
         */
        private volatile Thread thread;
        private final Socket s;
        public Capture(Socket s) {
            this.s = s;
        }
        public void start0() {
            thread = new Thread(this);
            thread.start();
        }
        public void stop0() {
            thread = null;
        }

        public void run() {
            try {
                final var os = new BufferedOutputStream(s.getOutputStream());
                final var info = new DataLine.Info(TargetDataLine.class, format);
                final var line = (TargetDataLine)AudioSystem.getLine(info);
                line.open(format, line.getBufferSize());
                final var data = new byte[1024];
                line.start();

                while(thread != null) {
                    // Reading 128 bytes gives 64 frames, about 1.45 ms of audio per write, which
                    // keeps latency low.
                    int numBytesRead = line.read(data, 0, 128);
                    try {
                        os.write(data,0,numBytesRead);
                    }catch (Exception ex) {
                        break;
                    }
                }
                line.stop();
                line.close();
                os.flush();
                os.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(cr.Main.mainFrame,"丢失连接！","错误",JOptionPane.ERROR_MESSAGE);
                // Capture has no stop of its own, so this calls the enclosing SoundManager's stop
                // and halts both directions.
                stop();
            } finally {
                try {
                    s.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class PlayBack implements Runnable {
        /**
         * 16384 bytes is 8192 frames, about 186 ms of playback buffer.
         */
        private final int bufSize = 16384;
        private volatile Thread thread;
        private final Socket s;
        public PlayBack(Socket s) {
            this.s = s;
        }
        public void start0() {
            thread = new Thread(this);
            thread.start();
        }
        public void stop0() {
            thread = null;
        }

        public void run() {
            try {
                // A length of Integer.MAX_VALUE frames leaves the stream effectively unbounded, so
                // it ends only when the socket does.
                final var playbackInputStream = new BufferedInputStream(new AudioInputStream(s.getInputStream(), format, Integer.MAX_VALUE));
                final var info = new DataLine.Info(SourceDataLine.class, format);
                final var line = (SourceDataLine)AudioSystem.getLine(info);
                line.open(format, bufSize);
                final var data = new byte[1024];
                line.start();

                while(thread != null) {
                    try {
                        int numBytesRead = playbackInputStream.read(data);
                        // -1 means the peer closed its side of the connection.
                        if (numBytesRead == -1) {
                            break;
                        }
                        line.write(data, 0, numBytesRead);
                    }catch (IOException ex) {
                        break;
                    }
                }
                // Draining happens only when the stream ended without a stop request, so leftover
                // audio plays. A stop request skips this to close promptly.
                if (thread != null) {
                    line.drain();
                }
                line.stop();
                line.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(cr.Main.mainFrame,"丢失连接！","错误",JOptionPane.ERROR_MESSAGE);
                stop();
            } finally {
                try {
                    s.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
