/*
 * Names one link of a registered relation between two business objects; two links are equal when
 * both ends and the relation name are equal.
 */
package de.norrelia.ufxloops.persistence;

import de.norrelia.ufxloops.bo.BOBase;

public final class RelationLink {

	BOBase fromItem;
	
	BOBase toItem;
	
	String relationName;
	
	public RelationLink(BOBase a, BOBase b, String relationName) {
		
		RelationInfo relation = RelationRegistry.getRelation(relationName);
		
		// Sides are chosen by exact runtime class against the relation's source and target, so
		// argument order does not matter. A side with no match stays null, and UnitOfWork ignores
		// such links.
		if (relation.sourceClass == a.getClass())
			this.fromItem = a;
		else if (relation.targetClass == a.getClass())
			this.toItem = a;
		
		if (relation.targetClass == b.getClass())
			this.toItem = b;
		else if (relation.sourceClass == b.getClass())
			this.fromItem = b;
		
		this.relationName = relationName;
	}
	
	@Override
	public final boolean equals(Object other) {
		
		boolean result = false;
		
		if (other instanceof RelationLink) {
		
			RelationLink pair = (RelationLink) other;
			
			if (fromItem.equals(pair.fromItem) 
					&& toItem.equals(pair.toItem) 
					&& relationName.equals(pair.relationName))
				result = true;
		}
		
		return result;
	}
	
	@Override
	public final int hashCode() {
		
		return fromItem.hashCode() + toItem.hashCode() + relationName.hashCode();
	}
}
