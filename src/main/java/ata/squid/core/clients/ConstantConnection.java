/*
 * Contract for a long-lived server connection that can be paused, resumed or restarted.
 */
package ata.squid.core.clients;

public interface ConstantConnection
{
	public void pause();
	public void restart();
	public void resume();
}
