package ru.galtatra.communication.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;

import ru.galtatra.communication.IDevice;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.util.logging.Log;

/**
 * Данный класс предназначен для соединения с устройством
 * по TCP/IP протоколу: соединение устанавливается неблокирующим
 * сокетом, после чего сокет переводится в блокирующий режим
 * с таймаутом чтения 100 мсек.
 */
public class TcpClient implements IDevice{
	private static Log logger = Log.getInstance();
	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;
	private SocketChannel mSocketChannel = null;
	private	String		terminalIPAddress = null;
	private	int			terminalIPPort = 0;
	private String logName = "TCPIP ";
	/**
	 * Last operation's status, readable through getError.
	 */
	ErrorNetwork error = ErrorNetwork.NO_INIT;
	private String addErrDescription = "";
	private boolean init = false;				//регистрирует, что автомат был проинициализирован. Иниц - состояния.
	private boolean open = false;
	/**
	 * Counted in 100 ms steps: 30 steps is about 3 s.
	 */
	private int     connectTimeOut = 30;          // 3 сек - таймаут на соединение, в 100 мсек
	private int     receiveTimeOut = 30;
	private DeviceType mDeviceType = DeviceType.TCPIPTYPE;

	public TcpClient() {
		super();
		logger.d(logName + "Create TCPIP connection");		
	}

	public TcpClient(String aIp, int aPort)	{
		this();
		terminalIPAddress = aIp;
		terminalIPPort = aPort;
	}

	/**
	 * Возвращает состояние были ли выполнены инициализационные настройки в устройстве
	 * или нет.
	 * 
	 * @return true - инициализирован; false - не инициализирован
	 * 
	 */
	public boolean isInit() {
		return init;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	/**
	 * Marks the connection as initialized, so it can be opened
	 * via open() method.
	 * 
	 * @return true - if init is OK
	 * 
	 */
	public boolean init(IParameters parameters) {
		logger.d(logName + "init");
		if (!init) {
			init = true;
			error = ErrorNetwork.OK;
		}
		return init;
	}

	/**
	    * <code> open </code>
	    *
	    * creates a TCP/IP connection, for example on EMV terminals
	    *
	    * @return a <code> boolean </code> value
	    */
	public boolean open()	{
		logger.d(logName + "open");
		error = ErrorNetwork.ERR_OPEN;							// заранее считаем, что открытие не удалось
		if (!init) {
			error = ErrorNetwork.NO_INIT;							// не проведена регистрация(функция init не была вызвана). Иниц - состояния.
		} else if (terminalIPAddress != null && terminalIPPort != 0) {
			try {
				// Connects in non-blocking mode, so the wait can be bounded by the polling loop
				// below.
				mSocketChannel = SocketChannel.open();
				mSocketChannel.configureBlocking(false); 			// Конфигурация соединения - неблокирующее.
				mSocketChannel.connect(new InetSocketAddress(terminalIPAddress, terminalIPPort));
				logger.d("Connect to " + terminalIPAddress + ":" + terminalIPPort);
				int timeout = connectTimeOut;
				// Polls every 100 ms. With timeout 30, the counter is decremented before the test,
				// so it goes negative on the 31st check, after 30 sleeps (about 3 s). The channel
				// is then closed and nulled, which skips the setup below and keeps ERR_OPEN.
				while (!mSocketChannel.finishConnect()) {
					try {
						if (--timeout < 0) {
							try {
								mSocketChannel.close();
								mSocketChannel = null;
								break;
							} catch (Exception e) {}
						}
						Thread.sleep(100);	
					} catch (InterruptedException e) {
						try {
							mSocketChannel.close();
							mSocketChannel = null;
							break;
						} catch (Exception e1) {}
					} 						
				}
				
				if (mSocketChannel != null) {	
					// Blocking mode is required for the socket streams; in non-blocking mode they
					// throw IllegalBlockingModeException. The 100 ms SO_TIMEOUT bounds each read.
					mSocketChannel.configureBlocking(true); 		// Конфигурация соединения - блокирующее.
					mSocketChannel.socket().setSoTimeout(100);				
					mInputStream = mSocketChannel.socket().getInputStream();
					mOutputStream = mSocketChannel.socket().getOutputStream();
					logger.d("mInputStream " + mInputStream);
					logger.d("mOutputStream " + mOutputStream);
					error = ErrorNetwork.OK;
					open = true;
				}
				
			} catch (Throwable e) {
				logger.d("ERROR");
				// Closes the channel opened above, e.g. when the host name cannot be resolved.
				close();
				mSocketChannel = null;
				mInputStream = null;
				mOutputStream = null;
			}
		} else {
			logger.e("IP address is " + terminalIPAddress + " IP port is " + terminalIPPort);
		}
		if (error != ErrorNetwork.OK) {
			logger.d(logName + "open error");
		}
		return isOpen();
	}

	/**
	    * <code> read </code>
	    *
	    * receive reply from terminal
	    *
	    * @param data - array of datas
	    * @return a <code> length of reply </code> value
	    */
	public int read(byte data[]) {
		int result = 0;
		if (data != null && data.length > 0) {		
			try	{
				// Blocks at most 100 ms. On timeout it returns 0 with TIMEOUT and the exception
				// message as description. At end of stream it returns -1 with ERR_READ. A null or
				// empty array returns 0 and leaves error unchanged.
				result = mInputStream.read(data);
				error = (result > 0) ? ErrorNetwork.OK : ErrorNetwork.ERR_READ;
			} catch (SocketTimeoutException exSTOE) {
				error = ErrorNetwork.TIMEOUT;
				result = 0;
				addErrDescription = exSTOE.getMessage();
			} catch (IOException exIO) {
				error = ErrorNetwork.ERR_READ;
				result = -1;
			}
			if (error == ErrorNetwork.OK && result > 0) {
				logger.d("read", data, result);
			}
		}
		return result;
	}

	/**
	    * <code> write </code>
	    *
	    * write data to terminal
	    *
	    * @param data - array of datas
	    * @return a <code> length of written data </code> value
	    */
	public int write(byte data[]) {
		// Returns data.length on success, -1 with ERR_WRITE on IOException, and 0 for a null or
		// empty array.
		int result = 0;
		if (data != null && data.length > 0) {
			
			try {
				mOutputStream.write(data);
				result = data.length;
				logger.d("written", data);
			} catch (IOException exIO) {
				result = -1;
				error = ErrorNetwork.ERR_WRITE;
			}
		}
		return result;
	}

	/**
	    * <code> close </code>
	    *
	    * close the open connection
	    *
	    * @return a <code> true </code> OK
	    * 		a <code> false </code> NOK
	    */
	public boolean close() {
		logger.d(logName + "close");
		// Always ends closed and returns true, even if the connection was not open or closing the
		// channel failed.
		open = false;
		if (mSocketChannel != null) {
			try {
				mSocketChannel.close();
			} catch (IOException e) {
				logger.e(logName + "Socket Disconnect error " + e.getMessage());
			} finally {
				mSocketChannel = null;
				mInputStream = null;
				mOutputStream = null;
			}			
		}
		return !isOpen();
	}

	@Override
	public ErrorNetwork getError() {
		return error;
	}

	@Override
	public String getErrorDescription() {
		return addErrDescription;
	}

	public String getName() {
		// "host:port" form, or "null:0" before an address is set.
		return terminalIPAddress + ":" + terminalIPPort;
	}

	@Override
	public boolean checkDevice() {
		try {
			Thread.sleep(1000);
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}

	@Override
	public boolean isClosed() {
		return !open;
	}
} // TcpClient
