/*
 * Runs an NTRIP client that logs in to a caster, receives correction data and relays it to an
 * antenna. connect blocks its calling thread: it sends an HTTP-style GET with Basic credentials,
 * checks for a 200 reply, then loops reading the socket and forwarding each read to the USB
 * antenna when that is connected, otherwise to the Bluetooth antenna in MTU-sized chunks.
 * sendSentence writes NMEA sentences back over the same stream, so it only works while connect
 * holds an open socket. The connected, reconnect and receiving flags are shared between connect,
 * disconnect and sendSentence.
 */
package app.protocol;

import app.antenna.AntennaManager;
import app.antenna.BluetoothAntenna;
import app.antenna.UsbAntennaConnector;
import app.antenna.DebugLogger;
import app.antenna.DeviceMessageHandler;

import android.util.Base64;
import android.util.Log;

import com.cyrovik.sdk.out.data.Constant;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class NtripClient {
  public static NtripClient instance;
  public Socket socket;

  public BufferedOutputStream outputStream;
  public BufferedInputStream inputStream;

  public boolean connected = false;
  public boolean reconnect = false;

  public static boolean receiving = false;

  /**
   * XORs every character between the leading character and the first '*', as in an NMEA checksum;
   * for "$A*" only 'A' (0x41) is used, giving "41".
   */
  public static String checksum(String sentence) {
    String dataToCheck = sentence.substring(1, sentence.indexOf('*'));
    int checksum = 0;
    for (int i = 0; i < dataToCheck.length(); i++) {
      char c = dataToCheck.charAt(i);
      checksum = checksum ^ c; // Bitwise XOR to calculate checksum
    }

    return String.format("%02X", checksum);
  }


  public final void connect() {

    // Both the token and the user id must be non-empty, since they form the login credentials.
    if (AntennaManager.getInstance().sdkToken == null || AntennaManager.getInstance().sdkToken.isEmpty()
        || AntennaManager.getInstance().userId == null || AntennaManager.getInstance().userId.isEmpty()) {
      Log.d(Constant.TAG, "SDKToken 或者 AppUserId 为空，无法获取网络差分数据");
      DebugLogger.getInstance().log(4, "SDKToken 或者 AppUserId 为空，无法获取网络差分数据");
      return;
    }

    DebugLogger.getInstance().log(3, "开始Socket连接");

    connected = true;
    try {

      // The login name joins the SDK key, user id and device id with underscores.
      String userName = AntennaManager.getInstance().sdkKey + "_" + AntennaManager.getInstance().userId + "_" + DeviceMessageHandler.getInstance().deviceInfo.getDeviceId();
      String userPassword = AntennaManager.getInstance().sdkToken;

      String casterPort = Constant.getCasterPort();
      String host = Constant.getBaseRtkHost();


      reconnect = true;
      socket = new Socket();
      // With a 30-second read timeout, a silent caster makes read throw, which leads to the
      // reconnect path below.
      socket.setSoTimeout(30 * 1000);
      InetSocketAddress inetSocketAddress = new InetSocketAddress(host, Integer.parseInt(casterPort));
      socket.connect(inetSocketAddress, 30 * 1000);

      outputStream = new BufferedOutputStream(socket.getOutputStream());
      String sourceTableRequest = "GET /RTCM32_GGB HTTP/1.1\r\n" +
          "User-Agent: NTRIP XXXXXX\r\n" +
          "Accept: */*\r\n" +
          "Connection: close\r\n" +
          "Authorization: Basic ";
      StringBuilder sbuilder = new StringBuilder().append(sourceTableRequest);
      sbuilder.append(Base64.encodeToString((userName + ":" + userPassword).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)).append("\r\n\r\n");
      outputStream.write(sbuilder.toString().getBytes(StandardCharsets.US_ASCII));
      outputStream.flush();

      inputStream = new BufferedInputStream(socket.getInputStream());
      byte[] buffer = new byte[1024 * 2];
      int length = inputStream.read(buffer);
      // The whole buffer is decoded, not just the bytes read, so only a contains check on "200 OK"
      // is reliable.
      String response = new String(buffer);
      Log.d(Constant.TAG, "connect: " + response);
      DebugLogger.getInstance().log(3, "Socket连接返回信息: " + response);
      if (response.toUpperCase().contains("200 OK")) {

        inputStream = new BufferedInputStream(socket.getInputStream());
        buffer = new byte[1024 * 2];
        // One more read is made after the reply; its bytes are not forwarded, and a result of zero
        // or less is treated as a failure.
        length = inputStream.read(buffer);
        List<Byte> byteBuffer = new ArrayList<>();
        if (length > 0) {
          // Loops until disconnect clears reconnect or an exception ends it; a read returning 0
          // just loops again.
          while (reconnect) {
            inputStream = new BufferedInputStream(socket.getInputStream());
            buffer = new byte[1024 * 1024];
            int readNum = inputStream.read(buffer);
            length = readNum;
            if (readNum > 0) {
              DebugLogger.getInstance().log(5, "Socket发送数据");
              // 有数据
              receiving = true; // 接收到网络差分数据
              if (UsbAntennaConnector.getInstance().connected) {
                // 将数据发送给网络RTK
                byte[] copy = ByteArrayUtils.copyOfRange(buffer, 0, length);
                UsbAntennaConnector.getInstance().write(copy);
              } else {

                // 发送给蓝牙RTK
                byte[] data = ByteArrayUtils.copyOfRange(buffer, 0, length);
                int chunkSize = BluetoothAntenna.mtuPayloadSize;
                // 计算需要发送的次数（向上取整）
                int times = (int) Math.ceil((double) data.length / chunkSize);
                for (int i = 0; i < times; i++) {
                  int start = i * chunkSize;
                  int end = Math.min(start + chunkSize, data.length);
                  byte[] chunk = ByteArrayUtils.copyOfRange(data, start, end);
                  Log.d("joker",length + ":"+ chunk.length);
                  BluetoothAntenna.getInstance().write(chunk);
                }
              }
            } else if (readNum < 0) {
              // 连接已被对端关闭，交给异常处理重连
              throw new RuntimeException("socket closed");
            }
          }
        } else {
          throw new RuntimeException("socket 无法读取到数据");
        }
      } else {
        throw new RuntimeException("socket 返回不是200");
      }

    } catch (Exception e) {
      e.printStackTrace();
      // Any failure, including a timeout or a closed stream, ends up here.
      DebugLogger.getInstance().log(3, "Socket连接错误: " + e.getMessage() + "_" + e.getLocalizedMessage() + "_是否重连: " + reconnect);
      receiving = false;
      try {
        socket.close();
        inputStream.close();
        outputStream.close();
        outputStream = null;
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      try {
        Thread.sleep(1000);
      } catch (InterruptedException ex) {
        throw new RuntimeException(ex);
      }
      // Only while reconnect is still true does the catch block start connect again on a new
      // thread, after the one-second pause.
      if (reconnect) {
        // 在新线程中重连，当前线程的栈随之退出
        new Thread(this::connect).start();
      }
    }
  }

  public final void disconnect() {
    try {
      DebugLogger.getInstance().log(4, "主动关闭Socket连接");
      // Clearing connected first stops sendSentence from writing while the streams are being
      // closed.
      connected = false;
      socket.close();
      inputStream.close();
      outputStream.close();
      outputStream = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
    receiving = false;
    reconnect = false;
  }

  public final void sendSentence(final String sentence) {

    // GB、GN 开头的语句改为 GP
    String temp = sentence.replace("GB", "GP").replace("GN", "GP");
    temp += "\r\n";
    // The sentence must contain '*'; otherwise substring throws here, outside the try block, and
    // the exception reaches the caller.
    String checksum = checksum(temp);
    // Everything after '*' is dropped and rebuilt, so "$GNGGA,...*5A" becomes "$GPGGA,..." with a
    // freshly computed checksum and CRLF.
    final String nmeaSentence = temp.substring(0, temp.indexOf('*')) +
        "*" + checksum + "\r\n";

    try {
      if (outputStream != null && connected && socket.isConnected()) {
        outputStream.write(nmeaSentence.getBytes(StandardCharsets.US_ASCII));
        outputStream.flush();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
