/*
 * Entry in the factory's device registry that pairs a device with its connection type and a hash
 * of its address string. It also carries a one-permit semaphore and an optional terminal id.
 * Equality and hashing use only the type and the hash, so a probe built with a null device matches
 * a stored entry.
 */
package ru.galtatra.communication;

import java.util.concurrent.Semaphore;

import ru.galtatra.parameters.DeviceParameters;

public class DeviceInformation {
	private IDevice device;
	private DeviceParameters.Connection type;
	private int deviceParam;
    private Semaphore sem;
    private String idTerminal;

	/**
	 * param must not be null because its hashCode is taken; only that hash is kept and compared,
	 * not the string itself.
	 */
	public DeviceInformation(IDevice device, DeviceParameters.Connection type, String param) {
		super();
		this.device = device;
		this.type = type;
		this.deviceParam = param.hashCode();
        this.sem = new Semaphore(1);
	}

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DeviceInformation other = (DeviceInformation)obj;
        if (deviceParam != other.deviceParam)
            return false;
        return type == other.type;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal entries hash alike.
        return 31 * deviceParam + (type == null ? 0 : type.hashCode());
    }

    /**
	 * @return the device
	 */
	public IDevice getDevice() {
		return this.device;
	}

    /**
     * The semaphore has one permit, so one holder at a time; this class creates it but never
     * acquires it.
     */
    public Semaphore getSemaphore() {
        return sem;
    }

    public String getIdTerminal() {
        return idTerminal;
    }

    public void setIdTerminal(String idTerminal) {
        this.idTerminal = idTerminal;
    }
}
