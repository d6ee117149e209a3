/*
 * Wires the application's object graph with Dagger and Hilt: a root component holds one cached
 * instance of each shared service and hands out child components for retained activity state,
 * activities, fragments, views, view models and services. Control enters through builder(), whose
 * build() creates SingletonCImpl; Hilt then asks that root for retained-component, service and
 * worker factories, and each child asks its parent for further builders. Every child keeps
 * references to its ancestors so that any object it builds can be fed from the root's providers.
 * Objects are built lazily, on the first get() of the provider that owns them, not when a
 * component is created.
 */
package com.telvania.chat;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.hilt.work.HiltWorkerFactory;
import androidx.hilt.work.WorkerAssistedFactory;
import androidx.hilt.work.WorkerFactoryModule_ProvideFactoryFactory;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.gson.Gson;
import com.telvania.chat.call.CallManager;
import com.telvania.chat.call.CallViewModel;
import com.telvania.chat.call.CallViewModel_HiltModules;
import com.telvania.chat.data.api.ApiEndpointInterceptor;
import com.telvania.chat.data.api.ApiEndpointSelector;
import com.telvania.chat.data.api.ApiService;
import com.telvania.chat.data.api.AuthInterceptor;
import com.telvania.chat.data.api.ClientConfigManager;
import com.telvania.chat.data.api.MeetingApiService;
import com.telvania.chat.data.api.RealtimeClient;
import com.telvania.chat.data.api.TokenAuthenticator;
import com.telvania.chat.data.local.AppDatabase;
import com.telvania.chat.data.local.AppLockStore;
import com.telvania.chat.data.local.AppearanceStore;
import com.telvania.chat.data.local.ChatDao;
import com.telvania.chat.data.local.CredentialsStore;
import com.telvania.chat.data.local.TokenStore;
import com.telvania.chat.data.repository.AttachmentReader;
import com.telvania.chat.data.repository.ChatRepository;
import com.telvania.chat.data.repository.MomentRepository;
import com.telvania.chat.data.repository.SessionRepository;
import com.telvania.chat.data.repository.StorageManager;
import com.telvania.chat.data.repository.WalletRepository;
import com.telvania.chat.data.sync.OutboxWorker;
import com.telvania.chat.data.sync.OutboxWorker_AssistedFactory;
import com.telvania.chat.di.AppModule_ApiEndpointSelectorFactory;
import com.telvania.chat.di.AppModule_ApiFactory;
import com.telvania.chat.di.AppModule_DaoFactory;
import com.telvania.chat.di.AppModule_DatabaseFactory;
import com.telvania.chat.di.AppModule_GsonFactory;
import com.telvania.chat.di.AppModule_MeetingApiFactory;
import com.telvania.chat.di.AppModule_OkHttpFactory;
import com.telvania.chat.di.AppModule_WorkManagerFactory;
import com.telvania.chat.media.VoiceMessageController;
import com.telvania.chat.media.VoicePlayer;
import com.telvania.chat.meeting.LocalRecordingController;
import com.telvania.chat.meeting.MeetingManager;
import com.telvania.chat.meeting.MeetingNetworkProbe;
import com.telvania.chat.meeting.MeetingPreflightController;
import com.telvania.chat.meeting.ScreenRecordingService;
import com.telvania.chat.meeting.ScreenRecordingService_MembersInjector;
import com.telvania.chat.security.AppLockManager;
import com.telvania.chat.ui.auth.AuthViewModel;
import com.telvania.chat.ui.auth.AuthViewModel_HiltModules;
import com.telvania.chat.ui.chat.ChatViewModel;
import com.telvania.chat.ui.chat.ChatViewModel_HiltModules;
import com.telvania.chat.ui.chat.RedPacketViewModel;
import com.telvania.chat.ui.chat.RedPacketViewModel_HiltModules;
import com.telvania.chat.ui.groups.GroupDetailViewModel;
import com.telvania.chat.ui.groups.GroupDetailViewModel_HiltModules;
import com.telvania.chat.ui.groups.JoinGroupViewModel;
import com.telvania.chat.ui.groups.JoinGroupViewModel_HiltModules;
import com.telvania.chat.ui.main.MainViewModel;
import com.telvania.chat.ui.main.MainViewModel_HiltModules;
import com.telvania.chat.ui.meeting.MeetingDirectoryViewModel;
import com.telvania.chat.ui.meeting.MeetingDirectoryViewModel_HiltModules;
import com.telvania.chat.ui.meeting.MeetingRoomViewModel;
import com.telvania.chat.ui.meeting.MeetingRoomViewModel_HiltModules;
import com.telvania.chat.ui.moments.MomentComposerViewModel;
import com.telvania.chat.ui.moments.MomentComposerViewModel_HiltModules;
import com.telvania.chat.ui.moments.MomentsViewModel;
import com.telvania.chat.ui.moments.MomentsViewModel_HiltModules;
import com.telvania.chat.ui.profile.ProfileViewModel;
import com.telvania.chat.ui.profile.ProfileViewModel_HiltModules;
import com.telvania.chat.ui.profile.ReferralViewModel;
import com.telvania.chat.ui.profile.ReferralViewModel_HiltModules;
import com.telvania.chat.ui.settings.AppearanceViewModel;
import com.telvania.chat.ui.settings.AppearanceViewModel_HiltModules;
import com.telvania.chat.ui.settings.PrivacySecurityViewModel;
import com.telvania.chat.ui.settings.PrivacySecurityViewModel_HiltModules;
import com.telvania.chat.ui.settings.StorageViewModel;
import com.telvania.chat.ui.settings.StorageViewModel_HiltModules;
import com.telvania.chat.ui.wallet.WalletViewModel;
import com.telvania.chat.ui.wallet.WalletViewModel_HiltModules;
import com.telvania.chat.update.AppUpdateManager;
import com.telvania.chat.util.NotificationHelper;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.SingleCheck;

import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;

/**
 * Entry point for the root component; callers obtain it only through builder(), since the
 * constructor is private and the class has no other static members.
 */
@SuppressWarnings("unchecked")
public final class DaggerYsmApplication_HiltComponents_SingletonC {
  private DaggerYsmApplication_HiltComponents_SingletonC() {
  }

  /**
   * Returns a fresh, empty builder each call; the application context module must be supplied
   * before build() will succeed.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Collects the one required input of the root component, the ApplicationContextModule that every
   * Context-taking dependency below is resolved from.
   */
  public static final class Builder {
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    /**
     * Null is rejected immediately by checkNotNull, so a null module fails here rather than later
     * inside build().
     */
    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    /**
     * checkBuilderRequirement throws if applicationContextModule() was never called; otherwise one
     * new root component is made per call, each with its own set of cached singletons.
     */
    public YsmApplication_HiltComponents.SingletonC build() {
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new SingletonCImpl(applicationContextModule);
    }
  }

  /**
   * Builds the activity-retained component, whose single required input is the
   * SavedStateHandleHolder; the root reference is passed through so the child can reach shared
   * providers.
   */
  private static final class ActivityRetainedCBuilder implements YsmApplication_HiltComponents.ActivityRetainedC.Builder {
    private final SingletonCImpl singletonCImpl;

    private SavedStateHandleHolder savedStateHandleHolder;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    /**
     * Stores the holder after a null check; build() refuses to run until this has been set.
     */
    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(
        SavedStateHandleHolder savedStateHandleHolder) {
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    /**
     * Each call makes a new retained component, which in turn owns one ActivityRetainedLifecycle
     * instance for its whole life.
     */
    @Override
    public YsmApplication_HiltComponents.ActivityRetainedC build() {
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder);
    }
  }

  /**
   * Builds a per-activity component below a given retained component; the Activity itself is
   * required but is not stored by ActivityCImpl, which only uses it as a build precondition.
   */
  private static final class ActivityCBuilder implements YsmApplication_HiltComponents.ActivityC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    /**
     * Fails if activity() was not called first; the resulting component shares the retained
     * component and root passed into this builder.
     */
    @Override
    public YsmApplication_HiltComponents.ActivityC build() {
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  /**
   * Builds a per-fragment component nested under an activity component, keeping all three
   * ancestors so fragment-scoped objects can reach singleton, retained and activity bindings.
   */
  private static final class FragmentCBuilder implements YsmApplication_HiltComponents.FragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private Fragment fragment;

    private FragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    /**
     * Requires fragment() to have been called; the fragment is checked for presence but
     * ActivityCImpl-style, FragmentCImpl keeps no reference to it.
     */
    @Override
    public YsmApplication_HiltComponents.FragmentC build() {
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment);
    }
  }

  /**
   * Builds the component for a view that lives inside a fragment, so it carries the fragment
   * component in addition to the activity chain.
   */
  private static final class ViewWithFragmentCBuilder implements YsmApplication_HiltComponents.ViewWithFragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private View view;

    private ViewWithFragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }

    @Override
    public ViewWithFragmentCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    /**
     * Requires a non-null view; each call yields a separate component instance.
     */
    @Override
    public YsmApplication_HiltComponents.ViewWithFragmentC build() {
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewWithFragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, view);
    }
  }

  /**
   * Builds the component for a view attached directly to an activity, with no fragment in its
   * ancestor chain, unlike ViewWithFragmentCBuilder.
   */
  private static final class ViewCBuilder implements YsmApplication_HiltComponents.ViewC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private View view;

    private ViewCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public ViewCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public YsmApplication_HiltComponents.ViewC build() {
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view);
    }
  }

  /**
   * Builds a view-model component; it needs both a SavedStateHandle and a ViewModelLifecycle, and
   * it hangs off the retained component rather than an activity, so view models do not see
   * activity-scoped objects.
   */
  private static final class ViewModelCBuilder implements YsmApplication_HiltComponents.ViewModelC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle viewModelLifecycle;

    private ViewModelCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    /**
     * Both inputs are checked in order; a missing SavedStateHandle is reported before a missing
     * ViewModelLifecycle.
     */
    @Override
    public YsmApplication_HiltComponents.ViewModelC build() {
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
    }
  }

  /**
   * Builds the per-service component; it links straight to the root, so services see only
   * singleton bindings.
   */
  private static final class ServiceCBuilder implements YsmApplication_HiltComponents.ServiceC.Builder {
    private final SingletonCImpl singletonCImpl;

    private Service service;

    private ServiceCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ServiceCBuilder service(Service service) {
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public YsmApplication_HiltComponents.ServiceC build() {
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceCImpl(singletonCImpl, service);
    }
  }

  /**
   * Component for views inside fragments; it exposes no bindings of its own and only records its
   * ancestors.
   */
  private static final class ViewWithFragmentCImpl extends YsmApplication_HiltComponents.ViewWithFragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    /**
     * Self reference kept so nested builders and providers can be handed this component without
     * using this in field initialisers elsewhere.
     */
    private final ViewWithFragmentCImpl viewWithFragmentCImpl = this;

    private ViewWithFragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;


    }
  }

  /**
   * Per-fragment component; it delegates view-model factory lookup to its activity and can spawn
   * view-with-fragment components.
   */
  private static final class FragmentCImpl extends YsmApplication_HiltComponents.FragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl = this;

    private FragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        Fragment fragmentParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }

    /**
     * Fragments reuse the activity's factory, so a fragment and its host activity resolve view
     * models against the same 17-entry key map and the same retained component.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    /**
     * A new builder per call, bound to this fragment and its ancestors.
     */
    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      return new ViewWithFragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl);
    }
  }

  /**
   * Per-view component for views attached to an activity; it holds only ancestor references and
   * provides nothing itself.
   */
  private static final class ViewCImpl extends YsmApplication_HiltComponents.ViewC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final ViewCImpl viewCImpl = this;

    private ViewCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }
  }

  /**
   * Per-activity component: it injects MainActivity and supplies the view-model factory machinery
   * that Hilt uses for activities and their fragments.
   */
  private static final class ActivityCImpl extends YsmApplication_HiltComponents.ActivityC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl = this;

    private ActivityCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, Activity activityParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;


    }

    /**
     * Public entry Hilt calls from MainActivity; the work happens in injectMainActivity2.
     */
    @Override
    public void injectMainActivity(MainActivity mainActivity) {
      injectMainActivity2(mainActivity);
    }

    /**
     * Combines the view-model key set with a fresh ViewModelCBuilder, so every factory built here
     * creates view-model components under this activity's retained component.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    /**
     * Lists the 17 view models that can be made by Hilt, keyed by fully qualified class name;
     * LazyClassKeyMap resolves a Class lookup through its name, so each string must match its
     * class exactly or that view model will not be found.
     */
    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
      return LazyClassKeyMap.<Boolean>of(ImmutableMap.<String, Boolean>builderWithExpectedSize(17).put(LazyClassKeyProvider.com_telvania_chat_ui_settings_AppearanceViewModel, AppearanceViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_telvania_chat_ui_auth_AuthViewModel, AuthViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_telvania_chat_call_CallViewModel, CallViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_telvania_chat_ui_chat_ChatViewModel, ChatViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_telvania_chat_ui_groups_GroupDetailViewModel, GroupDetailViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_telvania_chat_ui_groups_JoinGroupViewModel, JoinGroupViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_telvania_chat_ui_main_MainViewModel, MainViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_telvania_chat_ui_meeting_MeetingDirectoryViewModel, MeetingDirectoryViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_telvania_chat_ui_meeting_MeetingRoomViewModel, MeetingRoomViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_telvania_chat_ui_moments_MomentComposerViewModel, MomentComposerViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_telvania_chat_ui_moments_MomentsViewModel, MomentsViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_telvania_chat_ui_settings_PrivacySecurityViewModel, PrivacySecurityViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_telvania_chat_ui_profile_ProfileViewModel, ProfileViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_telvania_chat_ui_chat_RedPacketViewModel, RedPacketViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_telvania_chat_ui_profile_ReferralViewModel, ReferralViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_telvania_chat_ui_settings_StorageViewModel, StorageViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_telvania_chat_ui_wallet_WalletViewModel, WalletViewModel_HiltModules.KeyModule.provide()).build());
    }

    /**
     * Returns a new builder each time, never a cached one, so each view model gets its own
     * component and SavedStateHandle.
     */
    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      return new ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    /**
     * Sets five fields on the activity, each from a root DoubleCheck provider, so the activity
     * receives the same CallManager, MeetingManager, AppLockManager, AppUpdateManager and
     * ClientConfigManager as every other consumer; the first call here constructs any of them not
     * yet built.
     */
    private MainActivity injectMainActivity2(MainActivity instance) {
      MainActivity_MembersInjector.injectCallManager(instance, singletonCImpl.callManagerProvider.get());
      MainActivity_MembersInjector.injectMeetingManager(instance, singletonCImpl.meetingManagerProvider.get());
      MainActivity_MembersInjector.injectAppLockManager(instance, singletonCImpl.appLockManagerProvider.get());
      MainActivity_MembersInjector.injectAppUpdateManager(instance, singletonCImpl.appUpdateManagerProvider.get());
      MainActivity_MembersInjector.injectClientConfigManager(instance, singletonCImpl.clientConfigManagerProvider.get());
      return instance;
    }

    /**
     * Holds the class-name strings used as map keys in getViewModelKeys; the static strings are
     * the keys actually read by this class.
     */
    private static final class LazyClassKeyProvider {
      static String com_telvania_chat_ui_groups_GroupDetailViewModel = "com.telvania.chat.ui.groups.GroupDetailViewModel";

      static String com_telvania_chat_ui_moments_MomentsViewModel = "com.telvania.chat.ui.moments.MomentsViewModel";

      static String com_telvania_chat_ui_main_MainViewModel = "com.telvania.chat.ui.main.MainViewModel";

      static String com_telvania_chat_ui_wallet_WalletViewModel = "com.telvania.chat.ui.wallet.WalletViewModel";

      static String com_telvania_chat_ui_meeting_MeetingDirectoryViewModel = "com.telvania.chat.ui.meeting.MeetingDirectoryViewModel";

      static String com_telvania_chat_call_CallViewModel = "com.telvania.chat.call.CallViewModel";

      static String com_telvania_chat_ui_moments_MomentComposerViewModel = "com.telvania.chat.ui.moments.MomentComposerViewModel";

      static String com_telvania_chat_ui_chat_ChatViewModel = "com.telvania.chat.ui.chat.ChatViewModel";

      static String com_telvania_chat_ui_profile_ProfileViewModel = "com.telvania.chat.ui.profile.ProfileViewModel";

      static String com_telvania_chat_ui_settings_PrivacySecurityViewModel = "com.telvania.chat.ui.settings.PrivacySecurityViewModel";

      static String com_telvania_chat_ui_profile_ReferralViewModel = "com.telvania.chat.ui.profile.ReferralViewModel";

      static String com_telvania_chat_ui_settings_AppearanceViewModel = "com.telvania.chat.ui.settings.AppearanceViewModel";

      static String com_telvania_chat_ui_groups_JoinGroupViewModel = "com.telvania.chat.ui.groups.JoinGroupViewModel";

      static String com_telvania_chat_ui_meeting_MeetingRoomViewModel = "com.telvania.chat.ui.meeting.MeetingRoomViewModel";

      static String com_telvania_chat_ui_auth_AuthViewModel = "com.telvania.chat.ui.auth.AuthViewModel";

      static String com_telvania_chat_ui_chat_RedPacketViewModel = "com.telvania.chat.ui.chat.RedPacketViewModel";

      static String com_telvania_chat_ui_settings_StorageViewModel = "com.telvania.chat.ui.settings.StorageViewModel";

      GroupDetailViewModel com_telvania_chat_ui_groups_GroupDetailViewModel2;

      MomentsViewModel com_telvania_chat_ui_moments_MomentsViewModel2;

      MainViewModel com_telvania_chat_ui_main_MainViewModel2;

      WalletViewModel com_telvania_chat_ui_wallet_WalletViewModel2;

      MeetingDirectoryViewModel com_telvania_chat_ui_meeting_MeetingDirectoryViewModel2;

      CallViewModel com_telvania_chat_call_CallViewModel2;

      MomentComposerViewModel com_telvania_chat_ui_moments_MomentComposerViewModel2;

      ChatViewModel com_telvania_chat_ui_chat_ChatViewModel2;

      ProfileViewModel com_telvania_chat_ui_profile_ProfileViewModel2;

      PrivacySecurityViewModel com_telvania_chat_ui_settings_PrivacySecurityViewModel2;

      ReferralViewModel com_telvania_chat_ui_profile_ReferralViewModel2;

      AppearanceViewModel com_telvania_chat_ui_settings_AppearanceViewModel2;

      JoinGroupViewModel com_telvania_chat_ui_groups_JoinGroupViewModel2;

      MeetingRoomViewModel com_telvania_chat_ui_meeting_MeetingRoomViewModel2;

      AuthViewModel com_telvania_chat_ui_auth_AuthViewModel2;

      RedPacketViewModel com_telvania_chat_ui_chat_RedPacketViewModel2;

      StorageViewModel com_telvania_chat_ui_settings_StorageViewModel2;
    }
  }

  /**
   * Per-view-model component: it owns one provider per view model and exposes them as the map Hilt
   * uses to construct a requested view model.
   */
  private static final class ViewModelCImpl extends YsmApplication_HiltComponents.ViewModelC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    /**
     * Kept so SwitchingProvider can pass the handle into view models that need it (chat, group
     * detail, join group, meeting room, red packet and wallet).
     */
    private final SavedStateHandle savedStateHandle;

    private final ViewModelCImpl viewModelCImpl = this;

    /**
     * These seventeen providers are not wrapped in DoubleCheck, so each get() builds a new view
     * model; they are filled in by initialize before the component is returned.
     */
    private Provider<AppearanceViewModel> appearanceViewModelProvider;

    private Provider<AuthViewModel> authViewModelProvider;

    private Provider<CallViewModel> callViewModelProvider;

    private Provider<ChatViewModel> chatViewModelProvider;

    private Provider<GroupDetailViewModel> groupDetailViewModelProvider;

    private Provider<JoinGroupViewModel> joinGroupViewModelProvider;

    private Provider<MainViewModel> mainViewModelProvider;

    private Provider<MeetingDirectoryViewModel> meetingDirectoryViewModelProvider;

    private Provider<MeetingRoomViewModel> meetingRoomViewModelProvider;

    private Provider<MomentComposerViewModel> momentComposerViewModelProvider;

    private Provider<MomentsViewModel> momentsViewModelProvider;

    private Provider<PrivacySecurityViewModel> privacySecurityViewModelProvider;

    private Provider<ProfileViewModel> profileViewModelProvider;

    private Provider<RedPacketViewModel> redPacketViewModelProvider;

    private Provider<ReferralViewModel> referralViewModelProvider;

    private Provider<StorageViewModel> storageViewModelProvider;

    private Provider<WalletViewModel> walletViewModelProvider;

    /**
     * The constructor runs initialize before returning, so getHiltViewModelMap never sees a null
     * provider.
     */
    private ViewModelCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, SavedStateHandle savedStateHandleParam,
        ViewModelLifecycle viewModelLifecycleParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.savedStateHandle = savedStateHandleParam;
      initialize(savedStateHandleParam, viewModelLifecycleParam);

    }

    /**
     * Builds a new MeetingNetworkProbe per call from the shared OkHttpClient and endpoint
     * selector; it is used only when a MeetingRoomViewModel is created.
     */
    private MeetingNetworkProbe meetingNetworkProbe() {
      return new MeetingNetworkProbe(singletonCImpl.okHttpProvider.get(), singletonCImpl.apiEndpointSelectorProvider.get());
    }

    /**
     * Assigns each view-model provider a fixed id; the id is the case number in
     * SwitchingProvider.get(), so id 0 must build AppearanceViewModel, id 16 WalletViewModel, and
     * so on. Changing one side without the other returns the wrong type and fails at the caller's
     * cast.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      this.appearanceViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 0);
      this.authViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 1);
      this.callViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 2);
      this.chatViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 3);
      this.groupDetailViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 4);
      this.joinGroupViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 5);
      this.mainViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 6);
      this.meetingDirectoryViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 7);
      this.meetingRoomViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 8);
      this.momentComposerViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 9);
      this.momentsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 10);
      this.privacySecurityViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 11);
      this.profileViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 12);
      this.redPacketViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 13);
      this.referralViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 14);
      this.storageViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 15);
      this.walletViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 16);
    }

    /**
     * Exposes all seventeen providers under the same class-name keys as getViewModelKeys; the raw
     * Provider casts widen each typed provider to Provider of ViewModel.
     */
    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      return LazyClassKeyMap.<javax.inject.Provider<ViewModel>>of(ImmutableMap.<String, javax.inject.Provider<ViewModel>>builderWithExpectedSize(17).put(LazyClassKeyProvider.com_telvania_chat_ui_settings_AppearanceViewModel, ((Provider) appearanceViewModelProvider)).put(LazyClassKeyProvider.com_telvania_chat_ui_auth_AuthViewModel, ((Provider) authViewModelProvider)).put(LazyClassKeyProvider.com_telvania_chat_call_CallViewModel, ((Provider) callViewModelProvider)).put(LazyClassKeyProvider.com_telvania_chat_ui_chat_ChatViewModel, ((Provider) chatViewModelProvider)).put(LazyClassKeyProvider.com_telvania_chat_ui_groups_GroupDetailViewModel, ((Provider) groupDetailViewModelProvider)).put(LazyClassKeyProvider.com_telvania_chat_ui_groups_JoinGroupViewModel, ((Provider) joinGroupViewModelProvider)).put(LazyClassKeyProvider.com_telvania_chat_ui_main_MainViewModel, ((Provider) mainViewModelProvider)).put(LazyClassKeyProvider.com_telvania_chat_ui_meeting_MeetingDirectoryViewModel, ((Provider) meetingDirectoryViewModelProvider)).put(LazyClassKeyProvider.com_telvania_chat_ui_meeting_MeetingRoomViewModel, ((Provider) meetingRoomViewModelProvider)).put(LazyClassKeyProvider.com_telvania_chat_ui_moments_MomentComposerViewModel, ((Provider) momentComposerViewModelProvider)).put(LazyClassKeyProvider.com_telvania_chat_ui_moments_MomentsViewModel, ((Provider) momentsViewModelProvider)).put(LazyClassKeyProvider.com_telvania_chat_ui_settings_PrivacySecurityViewModel, ((Provider) privacySecurityViewModelProvider)).put(LazyClassKeyProvider.com_telvania_chat_ui_profile_ProfileViewModel, ((Provider) profileViewModelProvider)).put(LazyClassKeyProvider.com_telvania_chat_ui_chat_RedPacketViewModel, ((Provider) redPacketViewModelProvider)).put(LazyClassKeyProvider.com_telvania_chat_ui_profile_ReferralViewModel, ((Provider) referralViewModelProvider)).put(LazyClassKeyProvider.com_telvania_chat_ui_settings_StorageViewModel, ((Provider) storageViewModelProvider)).put(LazyClassKeyProvider.com_telvania_chat_ui_wallet_WalletViewModel, ((Provider) walletViewModelProvider)).build());
    }

    /**
     * Empty because none of the view models here take assisted parameters.
     */
    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      return ImmutableMap.<Class<?>, Object>of();
    }

    /**
     * One class serves every view model: get() switches on id and calls the matching constructor,
     * reading dependencies from the root or this component at call time rather than at
     * construction.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ViewModelCImpl viewModelCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          ViewModelCImpl viewModelCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.viewModelCImpl = viewModelCImpl;
        this.id = id;
      }

      /**
       * Each case creates a new instance; singleton arguments come from the root's DoubleCheck
       * providers, so two view models that both ask for ChatRepository share one object.
       */
      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // com.telvania.chat.ui.settings.AppearanceViewModel 
          return (T) new AppearanceViewModel(singletonCImpl.appearanceStoreProvider.get());

          case 1: // com.telvania.chat.ui.auth.AuthViewModel 
          return (T) new AuthViewModel(singletonCImpl.sessionRepositoryProvider.get());

          case 2: // com.telvania.chat.call.CallViewModel 
          return (T) new CallViewModel(singletonCImpl.callManagerProvider.get());

          case 3: // com.telvania.chat.ui.chat.ChatViewModel 
          // ChatViewModel takes six arguments; asking for it first forces the root to build
          // ChatRepository, SessionRepository, VoiceMessageController, VoicePlayer and CallManager
          // if they do not yet exist.
          return (T) new ChatViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.voiceMessageControllerProvider.get(), singletonCImpl.voicePlayerProvider.get(), singletonCImpl.callManagerProvider.get());

          case 4: // com.telvania.chat.ui.groups.GroupDetailViewModel 
          return (T) new GroupDetailViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get());

          case 5: // com.telvania.chat.ui.groups.JoinGroupViewModel 
          return (T) new JoinGroupViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.chatRepositoryProvider.get());

          case 6: // com.telvania.chat.ui.main.MainViewModel 
          return (T) new MainViewModel(singletonCImpl.chatRepositoryProvider.get());

          case 7: // com.telvania.chat.ui.meeting.MeetingDirectoryViewModel 
          return (T) new MeetingDirectoryViewModel(singletonCImpl.meetingApiProvider.get(), singletonCImpl.apiProvider.get(), singletonCImpl.tokenStoreProvider.get());

          case 8: // com.telvania.chat.ui.meeting.MeetingRoomViewModel 
          // MeetingRoomViewModel is the only view model that receives a per-call object, a fresh
          // MeetingNetworkProbe; its other five dependencies besides the handle are shared
          // singletons.
          return (T) new MeetingRoomViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.meetingApiProvider.get(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.meetingManagerProvider.get(), singletonCImpl.meetingPreflightControllerProvider.get(), singletonCImpl.localRecordingControllerProvider.get(), viewModelCImpl.meetingNetworkProbe());

          case 9: // com.telvania.chat.ui.moments.MomentComposerViewModel 
          return (T) new MomentComposerViewModel(singletonCImpl.momentRepositoryProvider.get());

          case 10: // com.telvania.chat.ui.moments.MomentsViewModel 
          return (T) new MomentsViewModel(singletonCImpl.momentRepositoryProvider.get(), singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get());

          case 11: // com.telvania.chat.ui.settings.PrivacySecurityViewModel 
          return (T) new PrivacySecurityViewModel(singletonCImpl.apiProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.chatRepositoryProvider.get());

          case 12: // com.telvania.chat.ui.profile.ProfileViewModel 
          return (T) new ProfileViewModel(singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.appUpdateManagerProvider.get());

          case 13: // com.telvania.chat.ui.chat.RedPacketViewModel 
          return (T) new RedPacketViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.chatRepositoryProvider.get());

          case 14: // com.telvania.chat.ui.profile.ReferralViewModel 
          return (T) new ReferralViewModel(singletonCImpl.apiProvider.get());

          case 15: // com.telvania.chat.ui.settings.StorageViewModel 
          return (T) new StorageViewModel(singletonCImpl.storageManagerProvider.get());

          case 16: // com.telvania.chat.ui.wallet.WalletViewModel 
          return (T) new WalletViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.walletRepositoryProvider.get(), singletonCImpl.chatRepositoryProvider.get());

          // Reached only if a provider was created with an id outside 0 to 16.
          default: throw new AssertionError(id);
        }
      }
    }

    /**
     * Second copy of the class-name keys, used by getHiltViewModelMap; its strings must match the
     * copy in ActivityCImpl so both maps share keys.
     */
    private static final class LazyClassKeyProvider {
      static String com_telvania_chat_ui_groups_GroupDetailViewModel = "com.telvania.chat.ui.groups.GroupDetailViewModel";

      static String com_telvania_chat_ui_moments_MomentsViewModel = "com.telvania.chat.ui.moments.MomentsViewModel";

      static String com_telvania_chat_ui_main_MainViewModel = "com.telvania.chat.ui.main.MainViewModel";

      static String com_telvania_chat_ui_wallet_WalletViewModel = "com.telvania.chat.ui.wallet.WalletViewModel";

      static String com_telvania_chat_ui_meeting_MeetingDirectoryViewModel = "com.telvania.chat.ui.meeting.MeetingDirectoryViewModel";

      static String com_telvania_chat_call_CallViewModel = "com.telvania.chat.call.CallViewModel";

      static String com_telvania_chat_ui_moments_MomentComposerViewModel = "com.telvania.chat.ui.moments.MomentComposerViewModel";

      static String com_telvania_chat_ui_chat_ChatViewModel = "com.telvania.chat.ui.chat.ChatViewModel";

      static String com_telvania_chat_ui_profile_ProfileViewModel = "com.telvania.chat.ui.profile.ProfileViewModel";

      static String com_telvania_chat_ui_settings_PrivacySecurityViewModel = "com.telvania.chat.ui.settings.PrivacySecurityViewModel";

      static String com_telvania_chat_ui_profile_ReferralViewModel = "com.telvania.chat.ui.profile.ReferralViewModel";

      static String com_telvania_chat_ui_settings_AppearanceViewModel = "com.telvania.chat.ui.settings.AppearanceViewModel";

      static String com_telvania_chat_ui_groups_JoinGroupViewModel = "com.telvania.chat.ui.groups.JoinGroupViewModel";

      static String com_telvania_chat_ui_meeting_MeetingRoomViewModel = "com.telvania.chat.ui.meeting.MeetingRoomViewModel";

      static String com_telvania_chat_ui_auth_AuthViewModel = "com.telvania.chat.ui.auth.AuthViewModel";

      static String com_telvania_chat_ui_chat_RedPacketViewModel = "com.telvania.chat.ui.chat.RedPacketViewModel";

      static String com_telvania_chat_ui_settings_StorageViewModel = "com.telvania.chat.ui.settings.StorageViewModel";

      GroupDetailViewModel com_telvania_chat_ui_groups_GroupDetailViewModel2;

      MomentsViewModel com_telvania_chat_ui_moments_MomentsViewModel2;

      MainViewModel com_telvania_chat_ui_main_MainViewModel2;

      WalletViewModel com_telvania_chat_ui_wallet_WalletViewModel2;

      MeetingDirectoryViewModel com_telvania_chat_ui_meeting_MeetingDirectoryViewModel2;

      CallViewModel com_telvania_chat_call_CallViewModel2;

      MomentComposerViewModel com_telvania_chat_ui_moments_MomentComposerViewModel2;

      ChatViewModel com_telvania_chat_ui_chat_ChatViewModel2;

      ProfileViewModel com_telvania_chat_ui_profile_ProfileViewModel2;

      PrivacySecurityViewModel com_telvania_chat_ui_settings_PrivacySecurityViewModel2;

      ReferralViewModel com_telvania_chat_ui_profile_ReferralViewModel2;

      AppearanceViewModel com_telvania_chat_ui_settings_AppearanceViewModel2;

      JoinGroupViewModel com_telvania_chat_ui_groups_JoinGroupViewModel2;

      MeetingRoomViewModel com_telvania_chat_ui_meeting_MeetingRoomViewModel2;

      AuthViewModel com_telvania_chat_ui_auth_AuthViewModel2;

      RedPacketViewModel com_telvania_chat_ui_chat_RedPacketViewModel2;

      StorageViewModel com_telvania_chat_ui_settings_StorageViewModel2;
    }
  }

  /**
   * Component that outlives configuration changes of an activity; it owns the retained lifecycle
   * and hands out activity and view-model builders.
   */
  private static final class ActivityRetainedCImpl extends YsmApplication_HiltComponents.ActivityRetainedC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    /**
     * Wrapped in DoubleCheck, so one ActivityRetainedLifecycle exists per retained component no
     * matter how many times it is requested.
     */
    private Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

    /**
     * The holder is required by the builder but is passed to initialize only; no field here stores
     * it.
     */
    private ActivityRetainedCImpl(SingletonCImpl singletonCImpl,
        SavedStateHandleHolder savedStateHandleHolderParam) {
      this.singletonCImpl = singletonCImpl;

      initialize(savedStateHandleHolderParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandleHolder savedStateHandleHolderParam) {
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(singletonCImpl, activityRetainedCImpl, 0));
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    /**
     * First call creates the lifecycle object; later calls return that same instance.
     */
    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return provideActivityRetainedLifecycleProvider.get();
    }

    /**
     * Single-case switch for the retained lifecycle; any other id is a wiring error and throws
     * AssertionError.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // dagger.hilt.android.ActivityRetainedLifecycle 
          return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Per-service component that only performs field injection for ScreenRecordingService.
   */
  private static final class ServiceCImpl extends YsmApplication_HiltComponents.ServiceC {
    private final SingletonCImpl singletonCImpl;

    private final ServiceCImpl serviceCImpl = this;

    private ServiceCImpl(SingletonCImpl singletonCImpl, Service serviceParam) {
      this.singletonCImpl = singletonCImpl;


    }

    @Override
    public void injectScreenRecordingService(ScreenRecordingService screenRecordingService) {
      injectScreenRecordingService2(screenRecordingService);
    }

    /**
     * Gives the service the root's LocalRecordingController, the same instance MeetingManager and
     * MeetingRoomViewModel receive, so recording state is shared between them.
     */
    private ScreenRecordingService injectScreenRecordingService2(
        ScreenRecordingService instance) {
      ScreenRecordingService_MembersInjector.injectController(instance, singletonCImpl.localRecordingControllerProvider.get());
      return instance;
    }
  }

  /**
   * Root component: it creates every singleton on demand, caches most of them with DoubleCheck,
   * and injects the Application itself.
   */
  private static final class SingletonCImpl extends YsmApplication_HiltComponents.SingletonC {
    private final ApplicationContextModule applicationContextModule;

    private final SingletonCImpl singletonCImpl = this;

    /**
     * Every provider field is assigned in initialize or initialize2 during construction; their
     * values are built only on first get().
     */
    private Provider<ApiEndpointSelector> apiEndpointSelectorProvider;

    private Provider<TokenStore> tokenStoreProvider;

    private Provider<ApiService> apiProvider;

    private Provider<AppDatabase> databaseProvider;

    private Provider<OkHttpClient> okHttpProvider;

    private Provider<Gson> gsonProvider;

    private Provider<RealtimeClient> realtimeClientProvider;

    private Provider<ClientConfigManager> clientConfigManagerProvider;

    private Provider<CallManager> callManagerProvider;

    private Provider<MeetingApiService> meetingApiProvider;

    private Provider<LocalRecordingController> localRecordingControllerProvider;

    private Provider<MeetingManager> meetingManagerProvider;

    private Provider<AppLockStore> appLockStoreProvider;

    private Provider<AppLockManager> appLockManagerProvider;

    private Provider<CredentialsStore> credentialsStoreProvider;

    private Provider<SessionRepository> sessionRepositoryProvider;

    private Provider<TokenAuthenticator> tokenAuthenticatorProvider;

    private Provider<NotificationHelper> notificationHelperProvider;

    private Provider<AttachmentReader> attachmentReaderProvider;

    private Provider<ChatRepository> chatRepositoryProvider;

    private Provider<OutboxWorker_AssistedFactory> outboxWorker_AssistedFactoryProvider;

    private Provider<AppUpdateManager> appUpdateManagerProvider;

    private Provider<AppearanceStore> appearanceStoreProvider;

    private Provider<VoiceMessageController> voiceMessageControllerProvider;

    private Provider<VoicePlayer> voicePlayerProvider;

    private Provider<MeetingPreflightController> meetingPreflightControllerProvider;

    private Provider<MomentRepository> momentRepositoryProvider;

    private Provider<StorageManager> storageManagerProvider;

    private Provider<WalletRepository> walletRepositoryProvider;

    /**
     * The module is stored before initialize runs because several providers read it later to
     * obtain the application Context.
     */
    private SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      // initialize2 continues the setup with six more providers; the two calls together must
      // finish before anything calls get().
      initialize(applicationContextModuleParam);
      initialize2(applicationContextModuleParam);

    }

    /**
     * Creates a new interceptor on each call; it is only called while building the cached
     * OkHttpClient, so in practice one exists.
     */
    private ApiEndpointInterceptor apiEndpointInterceptor() {
      return new ApiEndpointInterceptor(apiEndpointSelectorProvider.get());
    }

    /**
     * Same pattern as apiEndpointInterceptor: unscoped, but reached only from the single
     * OkHttpClient build.
     */
    private AuthInterceptor authInterceptor() {
      return new AuthInterceptor(tokenStoreProvider.get());
    }

    /**
     * Not cached here; each call asks AppModule_DaoFactory for a DAO from the cached AppDatabase,
     * once per consumer that is built (ChatRepository, SessionRepository, StorageManager).
     */
    private ChatDao chatDao() {
      return AppModule_DaoFactory.dao(databaseProvider.get());
    }

    /**
     * Resolves WorkManager from the application context on each call; only ChatRepository
     * construction calls it.
     */
    private WorkManager workManager() {
      return AppModule_WorkManagerFactory.workManager(ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule));
    }

    /**
     * Wraps each SwitchingProvider in DoubleCheck, which builds at most one instance even under
     * concurrent get() calls; the id passed is the case in SwitchingProvider.get().
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      this.apiEndpointSelectorProvider = DoubleCheck.provider(new SwitchingProvider<ApiEndpointSelector>(singletonCImpl, 4));
      this.tokenStoreProvider = DoubleCheck.provider(new SwitchingProvider<TokenStore>(singletonCImpl, 5));
      // apiProvider and okHttpProvider start as DelegateFactory placeholders so other providers
      // can hold them before their real providers are set further down; a get() on a placeholder
      // before setDelegate would throw.
      this.apiProvider = new DelegateFactory<>();
      this.databaseProvider = DoubleCheck.provider(new SwitchingProvider<AppDatabase>(singletonCImpl, 8));
      this.okHttpProvider = new DelegateFactory<>();
      this.gsonProvider = DoubleCheck.provider(new SwitchingProvider<Gson>(singletonCImpl, 10));
      this.realtimeClientProvider = DoubleCheck.provider(new SwitchingProvider<RealtimeClient>(singletonCImpl, 9));
      this.clientConfigManagerProvider = DoubleCheck.provider(new SwitchingProvider<ClientConfigManager>(singletonCImpl, 12));
      this.callManagerProvider = DoubleCheck.provider(new SwitchingProvider<CallManager>(singletonCImpl, 11));
      this.meetingApiProvider = DoubleCheck.provider(new SwitchingProvider<MeetingApiService>(singletonCImpl, 14));
      this.localRecordingControllerProvider = DoubleCheck.provider(new SwitchingProvider<LocalRecordingController>(singletonCImpl, 15));
      this.meetingManagerProvider = DoubleCheck.provider(new SwitchingProvider<MeetingManager>(singletonCImpl, 13));
      this.appLockStoreProvider = DoubleCheck.provider(new SwitchingProvider<AppLockStore>(singletonCImpl, 17));
      this.appLockManagerProvider = DoubleCheck.provider(new SwitchingProvider<AppLockManager>(singletonCImpl, 16));
      this.credentialsStoreProvider = DoubleCheck.provider(new SwitchingProvider<CredentialsStore>(singletonCImpl, 18));
      this.sessionRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<SessionRepository>(singletonCImpl, 7));
      // TokenAuthenticator receives SessionRepository only as a lazy handle; building
      // SessionRepository needs ApiService, which needs OkHttpClient, which needs this
      // authenticator, so a direct get() would make the scoped providers recurse into themselves.
      this.tokenAuthenticatorProvider = DoubleCheck.provider(new SwitchingProvider<TokenAuthenticator>(singletonCImpl, 6));
      // Fills the OkHttpClient placeholder; from here on okHttpProvider.get() builds the client
      // once via case 3.
      DelegateFactory.setDelegate(okHttpProvider, DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 3)));
      // Fills the ApiService placeholder, closing the cycle; both delegates are set before the
      // constructor returns, so no outside caller can observe an empty one.
      DelegateFactory.setDelegate(apiProvider, DoubleCheck.provider(new SwitchingProvider<ApiService>(singletonCImpl, 2)));
      this.notificationHelperProvider = DoubleCheck.provider(new SwitchingProvider<NotificationHelper>(singletonCImpl, 19));
      this.attachmentReaderProvider = DoubleCheck.provider(new SwitchingProvider<AttachmentReader>(singletonCImpl, 20));
      this.chatRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ChatRepository>(singletonCImpl, 1));
      // SingleCheck caches without locking, so under a race more than one factory may be made;
      // each is equivalent because create() fetches ChatRepository on every call.
      this.outboxWorker_AssistedFactoryProvider = SingleCheck.provider(new SwitchingProvider<OutboxWorker_AssistedFactory>(singletonCImpl, 0));
      this.appUpdateManagerProvider = DoubleCheck.provider(new SwitchingProvider<AppUpdateManager>(singletonCImpl, 21));
      this.appearanceStoreProvider = DoubleCheck.provider(new SwitchingProvider<AppearanceStore>(singletonCImpl, 22));
    }

    /**
     * Remaining providers, all DoubleCheck scoped; none of them is read during setup, so their
     * order relative to initialize does not matter.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void initialize2(final ApplicationContextModule applicationContextModuleParam) {
      this.voiceMessageControllerProvider = DoubleCheck.provider(new SwitchingProvider<VoiceMessageController>(singletonCImpl, 23));
      this.voicePlayerProvider = DoubleCheck.provider(new SwitchingProvider<VoicePlayer>(singletonCImpl, 24));
      this.meetingPreflightControllerProvider = DoubleCheck.provider(new SwitchingProvider<MeetingPreflightController>(singletonCImpl, 25));
      this.momentRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<MomentRepository>(singletonCImpl, 26));
      this.storageManagerProvider = DoubleCheck.provider(new SwitchingProvider<StorageManager>(singletonCImpl, 27));
      this.walletRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<WalletRepository>(singletonCImpl, 28));
    }

    /**
     * Public injection entry for the Application; delegates to injectYsmApplication2.
     */
    @Override
    public void injectYsmApplication(YsmApplication ysmApplication) {
      injectYsmApplication2(ysmApplication);
    }

    /**
     * Returns an empty set, so no binding in this graph contributes a value for this Hilt flag.
     */
    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      return ImmutableSet.<Boolean>of();
    }

    /**
     * Each call yields a new builder tied to this root, so every retained component shares the
     * same singletons.
     */
    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    /**
     * Service components are built straight from the root, with no activity or retained component
     * between them.
     */
    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      return new ServiceCBuilder(singletonCImpl);
    }

    /**
     * Maps the OutboxWorker class name to its assisted factory provider; HiltWorkerFactory uses
     * this name to pick a factory, so the string must equal the worker's fully qualified class
     * name.
     */
    private Map<String, javax.inject.Provider<WorkerAssistedFactory<? extends ListenableWorker>>> mapOfStringAndProviderOfWorkerAssistedFactoryOf() {
      return ImmutableMap.<String, javax.inject.Provider<WorkerAssistedFactory<? extends ListenableWorker>>>of("com.telvania.chat.data.sync.OutboxWorker", ((javax.inject.Provider) outboxWorker_AssistedFactoryProvider));
    }

    /**
     * Builds a new HiltWorkerFactory per call; it is called once, from injectYsmApplication2.
     */
    private HiltWorkerFactory hiltWorkerFactory() {
      return WorkerFactoryModule_ProvideFactoryFactory.provideFactory(mapOfStringAndProviderOfWorkerAssistedFactoryOf());
    }

    /**
     * Injecting the Application calls okHttpProvider.get(), so the OkHttpClient and its endpoint
     * selector, token store and authenticator are built at this point rather than on first network
     * use.
     */
    private YsmApplication injectYsmApplication2(YsmApplication instance) {
      YsmApplication_MembersInjector.injectWorkerFactory(instance, hiltWorkerFactory());
      YsmApplication_MembersInjector.injectNotifications(instance, notificationHelperProvider.get());
      YsmApplication_MembersInjector.injectOkHttpClient(instance, okHttpProvider.get());
      return instance;
    }

    /**
     * Root-level provider switch: get() picks the construction by id, 0 to 28, and pulls each
     * argument from the root's own providers or helper methods at call time.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.id = id;
      }

      /**
       * Called through DoubleCheck or SingleCheck wrappers, so for ids other than 0 the result is
       * normally built once; the cast to T relies on each provider being created with the id that
       * matches its declared type.
       */
      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // com.telvania.chat.data.sync.OutboxWorker_AssistedFactory 
          // Returns a factory object rather than a worker; WorkManager calls create() once per
          // worker run with that run's Context and WorkerParameters.
          return (T) new OutboxWorker_AssistedFactory() {
            @Override
            public OutboxWorker create(Context context, WorkerParameters params) {
              // ChatRepository is fetched at create() time, so the first worker run can be what
              // constructs it if nothing else has.
              return new OutboxWorker(context, params, singletonCImpl.chatRepositoryProvider.get());            }
          };

          case 1: // com.telvania.chat.data.repository.ChatRepository 
          // ChatRepository takes thirteen arguments; its first construction pulls in the API,
          // database, a new DAO, WorkManager, realtime client, session repository, call manager
          // and the config manager, building any that are missing.
          return (T) new ChatRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.apiProvider.get(), singletonCImpl.databaseProvider.get(), singletonCImpl.chatDao(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.workManager(), singletonCImpl.realtimeClientProvider.get(), singletonCImpl.notificationHelperProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.callManagerProvider.get(), singletonCImpl.attachmentReaderProvider.get(), singletonCImpl.clientConfigManagerProvider.get(), singletonCImpl.gsonProvider.get());

          case 2: // com.telvania.chat.data.api.ApiService 
          return (T) AppModule_ApiFactory.api(singletonCImpl.okHttpProvider.get(), singletonCImpl.gsonProvider.get());

          case 3: // okhttp3.OkHttpClient 
          // Assembles the client from a new endpoint interceptor, a new auth interceptor and the
          // shared TokenAuthenticator; this case runs once because okHttpProvider is DoubleCheck
          // scoped.
          return (T) AppModule_OkHttpFactory.okHttp(singletonCImpl.apiEndpointInterceptor(), singletonCImpl.authInterceptor(), singletonCImpl.tokenAuthenticatorProvider.get());

          case 4: // com.telvania.chat.data.api.ApiEndpointSelector 
          return (T) AppModule_ApiEndpointSelectorFactory.apiEndpointSelector();

          case 5: // com.telvania.chat.data.local.TokenStore 
          return (T) new TokenStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 6: // com.telvania.chat.data.api.TokenAuthenticator 
          // The authenticator gets a Lazy wrapper around the SessionRepository provider, which
          // defers that construction until the authenticator first calls get() on it.
          return (T) new TokenAuthenticator(singletonCImpl.tokenStoreProvider.get(), DoubleCheck.lazy(singletonCImpl.sessionRepositoryProvider), singletonCImpl.apiEndpointSelectorProvider.get());

          case 7: // com.telvania.chat.data.repository.SessionRepository 
          // Building SessionRepository reaches ApiService and thus OkHttpClient and
          // TokenAuthenticator; the cycle ends there because the authenticator holds only a lazy
          // handle back to this repository.
          return (T) new SessionRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.apiProvider.get(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.chatDao(), singletonCImpl.realtimeClientProvider.get(), singletonCImpl.callManagerProvider.get(), singletonCImpl.meetingManagerProvider.get(), singletonCImpl.appLockManagerProvider.get(), singletonCImpl.credentialsStoreProvider.get());

          case 8: // com.telvania.chat.data.local.AppDatabase 
          return (T) AppModule_DatabaseFactory.database(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 9: // com.telvania.chat.data.api.RealtimeClient 
          return (T) new RealtimeClient(singletonCImpl.okHttpProvider.get(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.gsonProvider.get(), singletonCImpl.apiEndpointSelectorProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 10: // com.google.gson.Gson 
          return (T) AppModule_GsonFactory.gson();

          case 11: // com.telvania.chat.call.CallManager 
          return (T) new CallManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.apiProvider.get(), singletonCImpl.realtimeClientProvider.get(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.clientConfigManagerProvider.get());

          case 12: // com.telvania.chat.data.api.ClientConfigManager 
          return (T) new ClientConfigManager(singletonCImpl.apiProvider.get());

          case 13: // com.telvania.chat.meeting.MeetingManager 
          return (T) new MeetingManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.meetingApiProvider.get(), singletonCImpl.realtimeClientProvider.get(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.gsonProvider.get(), singletonCImpl.localRecordingControllerProvider.get());

          case 14: // com.telvania.chat.data.api.MeetingApiService 
          return (T) AppModule_MeetingApiFactory.meetingApi(singletonCImpl.okHttpProvider.get(), singletonCImpl.gsonProvider.get());

          case 15: // com.telvania.chat.meeting.LocalRecordingController 
          return (T) new LocalRecordingController(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 16: // com.telvania.chat.security.AppLockManager 
          return (T) new AppLockManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.appLockStoreProvider.get());

          case 17: // com.telvania.chat.data.local.AppLockStore 
          return (T) new AppLockStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 18: // com.telvania.chat.data.local.CredentialsStore 
          return (T) new CredentialsStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 19: // com.telvania.chat.util.NotificationHelper 
          return (T) new NotificationHelper(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 20: // com.telvania.chat.data.repository.AttachmentReader 
          return (T) new AttachmentReader(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 21: // com.telvania.chat.update.AppUpdateManager 
          return (T) new AppUpdateManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.okHttpProvider.get(), singletonCImpl.apiEndpointSelectorProvider.get());

          case 22: // com.telvania.chat.data.local.AppearanceStore 
          return (T) new AppearanceStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.tokenStoreProvider.get());

          case 23: // com.telvania.chat.media.VoiceMessageController 
          return (T) new VoiceMessageController(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 24: // com.telvania.chat.media.VoicePlayer 
          // VoicePlayer depends on ChatRepository, so creating it first also builds the whole
          // ChatRepository graph.
          return (T) new VoicePlayer(singletonCImpl.chatRepositoryProvider.get());

          case 25: // com.telvania.chat.meeting.MeetingPreflightController 
          return (T) new MeetingPreflightController(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 26: // com.telvania.chat.data.repository.MomentRepository 
          return (T) new MomentRepository(singletonCImpl.apiProvider.get(), singletonCImpl.attachmentReaderProvider.get(), singletonCImpl.clientConfigManagerProvider.get());

          case 27: // com.telvania.chat.data.repository.StorageManager 
          // StorageManager uses the cached AppDatabase, a DAO created for this call and the shared
          // AppearanceStore, which itself needs TokenStore.
          return (T) new StorageManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.databaseProvider.get(), singletonCImpl.chatDao(), singletonCImpl.appearanceStoreProvider.get());

          case 28: // com.telvania.chat.data.repository.WalletRepository 
          return (T) new WalletRepository(singletonCImpl.apiProvider.get());

          // Reached only if a provider was created with an id outside 0 to 28.
          default: throw new AssertionError(id);
        }
      }
    }
  }
}
