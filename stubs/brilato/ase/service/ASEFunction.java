/*
 * Stand-in for a function of the larger program's ASE service: its name and the category (such as
 * RandomFPR) it belongs to.
 */
package brilato.ase.service;

public class ASEFunction {
	private final String name;
	private final String category;

	public ASEFunction(String name, String category) {
		this.name = name;
		this.category = category;
	}

	public String getName() {
		return name;
	}

	public String getCategory() {
		return category;
	}
}
