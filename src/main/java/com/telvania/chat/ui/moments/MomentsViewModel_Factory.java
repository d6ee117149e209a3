/*
 * Builds MomentsViewModel for Dagger from providers of the moment repository, the chat repository
 * and the session repository. get resolves all three on each call and forwards them to newInstance
 * in constructor order. create wraps providers for the graph, and newInstance builds from
 * instances already in hand.
 */
package com.telvania.chat.ui.moments;

import com.telvania.chat.data.repository.ChatRepository;
import com.telvania.chat.data.repository.MomentRepository;
import com.telvania.chat.data.repository.SessionRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MomentsViewModel_Factory implements Factory<MomentsViewModel> {
  private final Provider<MomentRepository> repositoryProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<SessionRepository> sessionProvider;

  public MomentsViewModel_Factory(Provider<MomentRepository> repositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<SessionRepository> sessionProvider) {
    this.repositoryProvider = repositoryProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public MomentsViewModel get() {
    // The three types differ, so a reordered argument fails to compile. Adding a dependency means
    // updating the field, the constructor, create, newInstance and this call together.
    return newInstance(repositoryProvider.get(), chatRepositoryProvider.get(), sessionProvider.get());
  }

  public static MomentsViewModel_Factory create(Provider<MomentRepository> repositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<SessionRepository> sessionProvider) {
    return new MomentsViewModel_Factory(repositoryProvider, chatRepositoryProvider, sessionProvider);
  }

  /**
   * Forwards directly to the constructor without checks or provider lookups.
   */
  public static MomentsViewModel newInstance(MomentRepository repository,
      ChatRepository chatRepository, SessionRepository session) {
    return new MomentsViewModel(repository, chatRepository, session);
  }
}
