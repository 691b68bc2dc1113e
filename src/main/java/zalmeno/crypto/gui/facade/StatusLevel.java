package zalmeno.crypto.gui.facade;

/**
 * Esito di un'operazione.
 */
public enum StatusLevel {
	/** Operazione riuscita. */
	SUCCESS,
	/** Operazione fallita. */
	ERROR
}
