package net.ixsaza.pocketinformant.provider;

/**
 * Authority that the event and task sync adapters (desktop sync, online sync) are registered
 * for. Like TaskProvider it holds no data and only gives the sync framework an authority.
 */
public class EventTaskProvider extends TaskProvider {

	public static final String AUTHORITY = "net.ixsaza.pocketinformant.provider.eventtask";
}
