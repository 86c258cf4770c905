/*
 * Checked exception for SA protocol errors that can carry a DecodeStates code next to the usual
 * message and cause.
 */
package ru.galtatra.protocol.sa;

import ru.galtatra.protocol.sa.enums.DecodeStates;

/**
 * Класс исключений при работе с СА-протоколом
 *
 */
public class SAException extends Exception {

	
	/**
	 * Уникальный идентификатор для сериализации
	 */
	private static final long serialVersionUID = 1614452328453984118L;
	/**
	 * Only the DecodeStates constructor changes this, so exceptions built from a message or cause
	 * report OK through getError.
	 */
	DecodeStates value = DecodeStates.OK;
	
	public SAException () {
		super();
	}

	
	public SAException (Exception e) {
		super(e);
	}


	public SAException(String detailMessage) {
		super(detailMessage);
	}

	public SAException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}


	public SAException(Throwable throwable) {
		super(throwable);
	}
	

	/**
	 * Sets only the code; the implicit super() leaves the message and cause null.
	 */
	public SAException (DecodeStates value) {
		this.value = value;
	}


	public DecodeStates getError() {
		return value;
	}

}
