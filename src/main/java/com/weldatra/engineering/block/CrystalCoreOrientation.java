/*
 * Converts between the face clicked when placing a crystal core, the side it attaches to, and the
 * way it points. Applying both methods gives back the clicked face.
 */
package com.weldatra.engineering.block;

import net.minecraft.core.Direction;

public final class CrystalCoreOrientation {
	private CrystalCoreOrientation() {
	}

	public static Direction attachmentDirectionForPlacement(Direction clickedFace) {
		return clickedFace.getOpposite();
	}

	public static Direction crystalDirection(Direction attachmentDirection) {
		return attachmentDirection.getOpposite();
	}
}
