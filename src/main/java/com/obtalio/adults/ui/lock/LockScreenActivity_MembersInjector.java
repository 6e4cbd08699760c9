/*
 * Fills four fields of a LockScreenActivity: the snapshot holder, the session engine, the sessions
 * repository and the session store. injectMembers asks each provider for a value and assigns it
 * through the matching static setter, in that order. The setters write the activity's fields
 * directly, so those fields must be non-private and the activity must stay in this package. As in
 * the home view model factory, names differ from types: sessions holds a SessionEngine and
 * sessionRows holds a SessionsRepository.
 */
package com.obtalio.adults.ui.lock;

import com.obtalio.adults.sync.SnapshotHolder;
import com.obtalio.core.data.prefs.SessionStore;
import com.obtalio.core.data.repo.SessionsRepository;
import com.obtalio.core.engine.session.SessionEngine;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class LockScreenActivity_MembersInjector implements MembersInjector<LockScreenActivity> {
  private final Provider<SnapshotHolder> snapshotsProvider;

  private final Provider<SessionEngine> sessionsProvider;

  private final Provider<SessionsRepository> sessionRowsProvider;

  private final Provider<SessionStore> sessionStoreProvider;

  /**
   * Private, so instances come only through create, which returns the narrower MembersInjector
   * type.
   */
  private LockScreenActivity_MembersInjector(Provider<SnapshotHolder> snapshotsProvider,
      Provider<SessionEngine> sessionsProvider,
      Provider<SessionsRepository> sessionRowsProvider,
      Provider<SessionStore> sessionStoreProvider) {
    this.snapshotsProvider = snapshotsProvider;
    this.sessionsProvider = sessionsProvider;
    this.sessionRowsProvider = sessionRowsProvider;
    this.sessionStoreProvider = sessionStoreProvider;
  }

  @Override
  public void injectMembers(LockScreenActivity instance) {
    // Each provider is called exactly once per injectMembers call, so injecting the same activity
    // twice overwrites all four fields with whatever the providers return the second time.
    injectSnapshots(instance, snapshotsProvider.get());
    injectSessions(instance, sessionsProvider.get());
    injectSessionRows(instance, sessionRowsProvider.get());
    injectSessionStore(instance, sessionStoreProvider.get());
  }

  public static MembersInjector<LockScreenActivity> create(
      Provider<SnapshotHolder> snapshotsProvider, Provider<SessionEngine> sessionsProvider,
      Provider<SessionsRepository> sessionRowsProvider,
      Provider<SessionStore> sessionStoreProvider) {
    return new LockScreenActivity_MembersInjector(snapshotsProvider, sessionsProvider, sessionRowsProvider, sessionStoreProvider);
  }

  /**
   * Each setter assigns one field only and can be called on its own, without providers for the
   * other three.
   */
  public static void injectSnapshots(LockScreenActivity instance, SnapshotHolder snapshots) {
    instance.snapshots = snapshots;
  }

  public static void injectSessions(LockScreenActivity instance, SessionEngine sessions) {
    instance.sessions = sessions;
  }

  public static void injectSessionRows(LockScreenActivity instance, SessionsRepository sessionRows) {
    instance.sessionRows = sessionRows;
  }

  public static void injectSessionStore(LockScreenActivity instance, SessionStore sessionStore) {
    instance.sessionStore = sessionStore;
  }
}
