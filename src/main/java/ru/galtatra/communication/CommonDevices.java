package ru.galtatra.communication;

/**
 * Cancellation starts allowed and not requested.
 */
public abstract class CommonDevices implements IDevice {
	private Boolean cancelable;
	private Boolean isCancel;
	
	public CommonDevices() {
		super();
		cancelable = true;
		isCancel = false;
	}

	public boolean isCancelable() {
		synchronized (this) {
			return cancelable;
		}
	}
	
	public void setCancelable(boolean cancelable) {
		synchronized (this) {
			this.cancelable = cancelable;
		}
	}
	
	/**
	 * Check for cancellation requested
	 * 
	 * @return true if request for cancel initialized
	 */
	public boolean isCancelled() {
        synchronized (this) {
            return isCancel;
        }
	}
	
	/**
	 * Method to cancel operation
	 * 
	 * @return true if request accepted
	 */
	public boolean cancel() {
		if (isCancelable()) {
			synchronized (this) {
				isCancel = true;
				return true;
			}
		}

		return false;
	}
}
