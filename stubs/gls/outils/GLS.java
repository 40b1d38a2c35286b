// Stand-in for gls.outils.GLS of the maker's own library, which no registry serves:
// only the member that the app calls.
package gls.outils;

public final class GLS {

	private GLS() {
	}

	/** @return true pour un texte null ou vide. */
	public static boolean estVide(String texte) {
		return texte == null || texte.isEmpty();
	}
}
