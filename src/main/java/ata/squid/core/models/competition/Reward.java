/*
 * One granted reward: a type code, an id and an amount. The no-arg constructor gives NONE with id
 * and amount set to 0. The other constructor stores the int code of the Type it is given. equals
 * compares all three fields, so two rewards with the same values count as equal.
 */
package ata.squid.core.models.competition;

import ata.core.meta.Model;

import java.io.Serializable;

public class Reward extends Model implements Serializable {
  public int rewardType;
  public int rewardId;
  public int amount;

  public Reward() {
    rewardType = Type.NONE.value;
    rewardId = 0;
    amount = 0;
  }

  public Reward(Type rewardType, int rewardId, int amount) {
    this.rewardType = rewardType.value;
    this.rewardId = rewardId;
    this.amount = amount;
  }

  public static enum Type {
    NONE(0),
    ITEM(1),
    POINTS(2),
    BALANCE(3),
    GROUP_ITEM(4);

    public int value;
    Type(int value) {
      this.value = value;
    }
  }

  @Override
  public boolean equals(Object other) {
    return rewardType == ((Reward)other).rewardType
            && rewardId == ((Reward)other).rewardId
            && amount == ((Reward)other).amount;
  }
}
