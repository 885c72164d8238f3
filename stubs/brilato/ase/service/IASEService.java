/*
 * Stand-in for the larger program's ASE service, which is not here: the one call that this plug-in
 * makes on it.
 */
package brilato.ase.service;

import java.util.Map;

public interface IASEService {
	/**
	 * Returns the functions the service offers, by name.
	 */
	Map<String, ASEFunction> getFunctions();
}
