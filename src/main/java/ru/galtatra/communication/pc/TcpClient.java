/*
 * Adapts a TCP socket to the IDevice contract. init takes the address from DeviceParameters and
 * makes an unconnected socket with a receive timeout. open connects it, read connects on demand by
 * calling open, and write needs an already open socket. close clears both flags, so init must run
 * again before reuse. Each call leaves its outcome in error, and an exception message in
 * addErrDescription.
 */
package ru.galtatra.communication.pc;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import ru.galtatra.communication.IDevice;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.util.logging.Log;

public class TcpClient implements IDevice {
	private static Log logger = Log.getInstance();

	private SocketAddress termAddr;
	private Socket client;
	private ErrorNetwork error;
	/**
	 * Holds the last exception message; successful calls do not clear it, so it can be stale.
	 */
	private String addErrDescription;
	private boolean isInit;
	private boolean isOpen;

	@Override
	public boolean init(IParameters params) {
		// A second init returns true without reading params again and leaves error unchanged.
		if (!isInit) {
			if (params instanceof DeviceParameters) {
				termAddr = ((DeviceParameters) params).getIpAddress();
				client = new Socket();
				try {
					client.setSoTimeout(DEFAULT_RECV_TIMEOUT);
				} catch (SocketException e) {
					// A failure here is only logged, and init still succeeds.
					logger.e(getClass().getName(), e);
				}
				logger.i(termAddr.toString());
				isInit = true;
				error = ErrorNetwork.OK;
			} else {
				error = ErrorNetwork.ERR_INIT_PARAMS;
			}
		}
		return isInit;
	}

	@Override
	public boolean open() {

		if (!isInit) {
			error = ErrorNetwork.NO_INIT;
		} else {
			if (isOpen) {
				error = ErrorNetwork.OK;
			} else {
				try {
					client.connect(termAddr);
					client.setTcpNoDelay(false);
					isOpen = true;
				} catch (Exception e) {
					error = ErrorNetwork.ERR_OPEN;
					addErrDescription = e.getMessage();
				}
			}
		}
		return isOpen;
	}

	@Override
	public int read(byte[] b) {
		// Stays -1 for a null or empty buffer, a failed open, or any exception.
		int readed = -1;
		if ((b == null) || (b.length <= 0)) {
			error = ErrorNetwork.ERR_READ;
		} else if (open()) {
			try {
				if (Math.min(b.length, client.getReceiveBufferSize()) > 0) {
					readed = client.getInputStream().read(b);
					// Zero bytes, or -1 at end of stream, both count as ERR_READ.
					error = readed > 0 ? ErrorNetwork.OK : ErrorNetwork.ERR_READ;
				} else
					error = ErrorNetwork.OK;
			} catch (SocketException e) {
				error = ErrorNetwork.ERR_READ;
				addErrDescription = e.getMessage();
			} catch (SocketTimeoutException e) {
				error = ErrorNetwork.TIMEOUT;
				addErrDescription = e.getMessage();
			} catch (Exception e) {
				error = ErrorNetwork.ERR_READ;
				addErrDescription = e.getMessage();
			}
		}
		if (readed > 0) {
			logger.d(termAddr + " : read", b, readed);
		}
		return readed;
	}

	@Override
	public int write(byte[] b) {
		int written = -1;
		if (b == null) {
			this.error = ErrorNetwork.ERR_WRITE;
		} else {
			// Unlike read, write never opens the socket; it returns -1 with NO_OPEN.
			if (isOpen) {
				try {
					client.getOutputStream().write(b);
					// OutputStream.write either writes every byte or throws, so the full length is
					// reported.
					written = b.length;
					logger.d(termAddr + " : written", b);
					this.error = ErrorNetwork.OK;
				} catch (SocketException e) {
					this.error = ErrorNetwork.ERR_WRITE;
					addErrDescription = e.getMessage();
				} catch (SocketTimeoutException e) {
					this.error = ErrorNetwork.TIMEOUT;
					addErrDescription = e.getMessage();
				} catch (Exception e) {
					this.error = ErrorNetwork.ERR_WRITE;
					addErrDescription = e.getMessage();
				}
			} else {
				this.error = ErrorNetwork.NO_OPEN;
			}
		}
		if (this.error != ErrorNetwork.OK) {
		}
		return written;
	}

	@Override
	public boolean close() {
		if (isOpen) {
			try {
				if (client.isConnected()) {
					// The flags are cleared before close, so a throwing close still leaves the
					// client closed and needing init.
					isOpen = isInit = false;
					client.close();
				}
			} catch (IOException e) {
				error = ErrorNetwork.ERR_CLOSE;
			}
		} else {
			// An initialized but never connected socket is still closed here.
			if (isInit) {
				try {
					isOpen = isInit = false;
					client.close();
				} catch (IOException e) {
					error = ErrorNetwork.ERR_CLOSE;
				}
			}
		}
		return !isOpen;
	}

	@Override
	public ErrorNetwork getError() {
		return error;
	}

	@Override
	public String getName() {
		// Gives an empty name before init.
		return termAddr == null ? "" : termAddr.toString();
	}

	@Override
	public String getErrorDescription() {
		return addErrDescription;
	}

	@Override
	public boolean isOpen() {
		return isOpen;
	}

	@Override
	public boolean isInit() {
		return isInit;
	}

	@Override
	public boolean checkDevice(){
		try {
			// Only waits one second, and returns false (interrupt kept) when the wait is interrupted.
			Thread.sleep(1000);
		} catch (InterruptedException e){
			Thread.currentThread().interrupt();
			return false;
		}
		// The socket itself is never checked.
		return true;
	}

	@Override
	public boolean isClosed() {
		return !isOpen;
	}
}
