/*
 * Model holding a single game URL, with a toString that prints it.
 */
package ata.core.crosspromo;

import ata.core.meta.Model;

public class GameLink extends Model {

    public String url;

    @Override
    public String toString() {
        return "GameLink{" +
                "url='" + url + '\'' +
                '}';
    }

}
