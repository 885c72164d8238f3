/*
 * Stand-in for the larger program's ASE service: it holds the functions it is given.
 */
package brilato.ase.service;

import java.util.LinkedHashMap;
import java.util.Map;

public class ASEService implements IASEService {
	private final Map<String, ASEFunction> functions = new LinkedHashMap<>();

	public ASEService(ASEFunction... functions) {
		for (ASEFunction function : functions) {
			this.functions.put(function.getName(), function);
		}
	}

	@Override
	public Map<String, ASEFunction> getFunctions() {
		return functions;
	}
}
