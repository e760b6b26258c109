/*
 * Holds one process-wide serial port together with the thread that reads from it. open must run
 * first: it creates the port and only then starts the reader on its input stream, and sendCommand
 * and close use the fields it sets. Open and send failures are logged and rethrown as COMException
 * carrying only a fixed message.
 */
package sg.talvora;

import java.io.File;
import java.io.IOException;

import android_serialport_api.SerialPort;
import sg.brisarex.Log;
import sg.jalrinor.COMException;

/**
 * Owns the one open serial port and its SerialReadThread.
 */
public class SerialPortManager {

    private static final SerialPortManager INSTANCE = new SerialPortManager();

    private SerialPort serialPort;
    private SerialReadThread readThread;

    private SerialPortManager() {
    }

    public static SerialPortManager instance() {
        return INSTANCE;
    }

    /**
     * Opens the port and starts reading from it into Property.channel.
     */
    public SerialPort open(String portName, int baudrate) throws COMException {
        try {
            serialPort = new SerialPort(new File(portName), baudrate, 0);
        } catch (SecurityException | IOException e) {
            Log.logger.error("シリアルポートのオープンに失敗: " + e.getMessage());
            throw new COMException("シリアルポートのオープンに失敗");
        }
        readThread = new SerialReadThread(serialPort.getInputStream());
        readThread.start();
        return serialPort;
    }

    public void sendCommand(byte[] command) throws COMException {
        try {
            serialPort.getOutputStream().write(command);
        } catch (IOException e) {
            Log.logger.error("シリアルポートへの送信に失敗: " + e.getMessage());
            throw new COMException("シリアルポートへの送信に失敗");
        }
    }

    public void close() {
        // The reader is told to stop before its port is closed.
        readThread.close();
        serialPort.close();
    }
}
