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
		synchronized (cancelable) {
			return cancelable;
		}
	}
	
	public void setCancelable(boolean cancelable) {
		synchronized (this.cancelable) {
			this.cancelable = cancelable;
		}
	}
	
	/**
	 * Check for cancellation requested
	 * 
	 * @return true if request for cancel initialized
	 */
	public boolean isCancelled() {
        synchronized (isCancel) {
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
			synchronized (this.isCancel) {
				isCancel = true;
				return true;
			}
		}

		return false;
	}
}
