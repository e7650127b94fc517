/*
 * Holds the settings of a block linked to a case: its case id (null meaning not linked), owner,
 * mobility, hologram lines and particle effect. The constructor resolves the location to its block
 * once, and every field is final after that.
 */
package net.pelvenex.caseopening.cases;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.block.Block;

public class CaseBlock {

  private final Block block;
  private final String caseId;

  private final boolean mobileCaseBlock;

  private final UUID blockOwnerUuid;

  private final boolean withHologram;
  private final List<String> hologramContent;

  private final boolean withParticles;
  private final Particle particle;

  public CaseBlock(
      Location blockLocation,
      String caseId,
      boolean mobileCaseBlock,
      UUID blockOwnerUuid,
      boolean withHologram,
      List<String> hologramContent,
      boolean withParticles,
      Particle particle) {
    // The location must have a world, or getWorld().getBlockAt throws a NullPointerException.
    this.block = blockLocation.getWorld().getBlockAt(blockLocation);
    this.caseId = caseId;
    this.mobileCaseBlock = mobileCaseBlock;
    this.blockOwnerUuid = blockOwnerUuid;
    this.withHologram = withHologram;
    // The list is kept by reference, so later changes by the caller show through
    // getHologramContent.
    this.hologramContent = hologramContent;
    this.withParticles = withParticles;
    this.particle = particle;
  }

  public Block getBlock() {
    return block;
  }

  public boolean isConnectedWithCase() {
    return caseId != null;
  }

  public String getCaseId() {
    return caseId;
  }

  public boolean isWithHologram() {
    return withHologram;
  }

  public List<String> getHologramContent() {
    return hologramContent;
  }

  public boolean isWithParticles() {
    return withParticles;
  }

  public Particle getParticles() {
    return particle;
  }

  /**
   * A block counts as solid exactly when it was not created as mobile.
   */
  public boolean isSolidCaseBlock() {
    return !mobileCaseBlock;
  }

  public UUID getBlockOwnerUuid() {
    return blockOwnerUuid;
  }
}
