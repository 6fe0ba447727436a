package de.norrelia.ufxloops.bo;

import de.norrelia.ufxloops.persistence.RelationLink;
import de.norrelia.ufxloops.persistence.UnitOfWork;

/**
 * Zuordnung zwischen einer Variante und einem Song, d.h. Verwendung einer Variante
 * in einem Song.
 */
public class VariantInSong extends BOBase {
	private int posNo;
	private PartVariant partVariant;
	private Song song;

	/**
	 * @return Returns the posNo.
	 */
	public int getPosNo() {
		return posNo;
	}

	/**
	 * @param posNoParam The posNoParam to set.
	 */
	public void setPosNo(int posNoParam) {
		posNo = posNoParam;
	}
	/**
	 * @return Returns the partVariant.
	 */
	public PartVariant getPartVariant() {
		return partVariant;
	}
	/**
	 * @param partVariantParam The partVariant to set.
	 */
	public void setPartVariant(PartVariant partVariantParam) {
		partVariant = partVariantParam;
	}
	/**
	 * @return Returns the song.
	 */
	public Song getSong() {
		return song;
	}
	/**
	 * @param songParam The song to set.
	 */
	public void setSong(Song songParam) {
		song = songParam;
	}

	/**
	 * Löscht Object aus Datenhaltung.
	 * @param uow UnitOfWork.
	 */
	public final void detach(UnitOfWork uow) {
	    // The links are built from the current partVariant and song, so both fields must stay set
	    // until the two removeLink calls have run.
	    uow.markDeleted(this);
	    uow.removeLink(new RelationLink(partVariant, this, "R_variant_variantInSong"));
	    uow.removeLink(new RelationLink(song, this, "R_song_variantInSong"));
	    // Once the links are gone, this object refers to no song and no variant.
	    partVariant = null;
	    song = null;
	}
}
