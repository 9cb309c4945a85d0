/*
 * Carries one edit to an area projector draft, such as an operation at a block position and face
 * made with a given hand. It is tagged with a generation and the revision the sender expects. The
 * constructor rejects negative identity numbers and null fields, so the same checks apply to
 * decoded packets. On the server, the handler first confirms that the area projector preview for
 * that generation is still active. It then passes the fields on as an
 * AreaProjectorDraftEditing.Command, and turns any rejected outcome into a translated message for
 * the player.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.block.entity.AreaProjectorDraftEditing;
import com.weldatra.engineering.projection.ProjectionDraftEditService;
import com.weldatra.engineering.projection.ProjectionPreviewUpdate;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ProjectionDraftEditPayload(
	long generation,
	UUID draftId,
	long expectedRevision,
	ProjectionDraftEditService.Operation operation,
	BlockPos worldPos,
	Direction clickedFace,
	InteractionHand hand
) implements CustomPacketPayload {
	public static final Type<ProjectionDraftEditPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
		"etg_engineering",
		"projection_draft_edit"
	));

	public static final StreamCodec<RegistryFriendlyByteBuf, ProjectionDraftEditPayload> STREAM_CODEC = new StreamCodec<>() {
		// Decode order must match encode. Generation and revision travel as variable-length longs.
		@Override
		public ProjectionDraftEditPayload decode(RegistryFriendlyByteBuf buffer) {
			return new ProjectionDraftEditPayload(
				buffer.readVarLong(),
				buffer.readUUID(),
				buffer.readVarLong(),
				buffer.readEnum(ProjectionDraftEditService.Operation.class),
				buffer.readBlockPos(),
				buffer.readEnum(Direction.class),
				buffer.readEnum(InteractionHand.class)
			);
		}

		@Override
		public void encode(RegistryFriendlyByteBuf buffer, ProjectionDraftEditPayload payload) {
			buffer.writeVarLong(payload.generation());
			buffer.writeUUID(payload.draftId());
			buffer.writeVarLong(payload.expectedRevision());
			buffer.writeEnum(payload.operation());
			buffer.writeBlockPos(payload.worldPos());
			buffer.writeEnum(payload.clickedFace());
			buffer.writeEnum(payload.hand());
		}
	};

	public ProjectionDraftEditPayload {
		// Generation and expected revision must both be 0 or more, or construction throws.
		if (generation < 0L || expectedRevision < 0L) {
			throw new IllegalArgumentException("Projection Draft edit identity must be non-negative");
		}
		Objects.requireNonNull(draftId, "draftId");
		Objects.requireNonNull(operation, "operation");
		// The position is stored as an immutable BlockPos, so later changes to a mutable position
		// passed in cannot change the payload.
		worldPos = Objects.requireNonNull(worldPos, "worldPos").immutable();
		Objects.requireNonNull(clickedFace, "clickedFace");
		Objects.requireNonNull(hand, "hand");
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(ProjectionDraftEditPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			// The cast assumes the handler runs on the server side.
			ServerPlayer player = (ServerPlayer) context.player();
			// A preview whose generation is no longer active is answered with the stale-context
			// message before any edit is attempted.
			if (!ProjectionPreviewSync.isActive(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR, payload.generation())) {
				player.sendSystemMessage(Component.translatable(
					"message.etg_engineering.area_projector.draft.edit_failed.stale_context"
				));
				return;
			}
			AreaProjectorDraftEditing.Outcome outcome = AreaProjectorDraftEditing.apply(
				player,
				new AreaProjectorDraftEditing.Command(
					payload.generation(),
					payload.draftId(),
					payload.expectedRevision(),
					payload.operation(),
					payload.worldPos(),
					payload.clickedFace(),
					payload.hand()
				)
			);
			// Accepted edits send no message. Only rejections reach the player.
			if (!outcome.accepted()) {
				player.sendSystemMessage(Component.translatable(rejectionTranslationKey(outcome)));
			}
		});
	}

	/**
	 * An edit rejection takes precedence over a failure. For example, STALE_REVISION gives
	 * stale_context, UNLOADED gives out_of_reach, and any other rejection constant falls to the
	 * generic rejected key.
	 */
	static String rejectionTranslationKey(AreaProjectorDraftEditing.Outcome outcome) {
		if (outcome.editRejection() != null) {
			return switch (outcome.editRejection()) {
				case WRONG_OWNER, WRONG_DRAFT, STALE_GENERATION, STALE_REVISION, DRAFT_UNAVAILABLE ->
					"message.etg_engineering.area_projector.draft.edit_failed.stale_context";
				case FROZEN_DRAFT -> "message.etg_engineering.area_projector.draft.edit_failed.frozen";
				case OUT_OF_WORLD, UNLOADED, OUT_OF_RANGE -> "message.etg_engineering.area_projector.draft.edit_failed.out_of_reach";
				case PROTECTED -> "message.etg_engineering.area_projector.draft.edit_failed.protected";
				case INVALID_MATERIAL -> "message.etg_engineering.area_projector.draft.edit_failed.invalid_material";
				case NO_CHANGE -> "message.etg_engineering.area_projector.draft.edit_failed.no_change";
				default -> "message.etg_engineering.area_projector.draft.edit_failed.rejected";
			};
		}
		// With no edit rejection, the failure must be non-null, or this throws. The switch has no
		// default, so it must name every failure constant.
		return switch (Objects.requireNonNull(outcome.failure(), "outcome.failure")) {
			case NO_ACTIVE_SESSION, STALE_CONTEXT -> "message.etg_engineering.area_projector.draft.edit_failed.stale_context";
			case WRONG_MODE -> "message.etg_engineering.area_projector.draft.edit_failed.wrong_mode";
			case REVIEW_IN_PROGRESS -> "message.etg_engineering.area_projector.draft.edit_failed.review_in_progress";
			case OUT_OF_REACH -> "message.etg_engineering.area_projector.draft.edit_failed.out_of_reach";
			case INVALID_TARGET -> "message.etg_engineering.area_projector.draft.edit_failed.invalid_target";
			case REVIEW_UNAVAILABLE -> "message.etg_engineering.area_projector.draft.edit_failed.review_unavailable";
			case EDIT_REJECTED -> "message.etg_engineering.area_projector.draft.edit_failed.rejected";
		};
	}
}
