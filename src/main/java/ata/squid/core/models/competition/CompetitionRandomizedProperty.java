/*
 * Plain serializable record of an id, title and description, with no behaviour.
 */
package ata.squid.core.models.competition;

import ata.core.meta.Model;

import java.io.Serializable;

public class CompetitionRandomizedProperty extends Model implements Serializable {
  public int id;
  public String title;
  public String description;
}
