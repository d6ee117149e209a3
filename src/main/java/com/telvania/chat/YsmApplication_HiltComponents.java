/*
 * Declares the injection component tree: a singleton root, seven child components and seven
 * builder modules that link them. A builder module names one child in its subcomponents list and
 * binds that child's Builder to the framework builder type. Installing the module in a parent
 * therefore makes the child buildable from that parent. The tree runs SingletonC to
 * ActivityRetainedC and ServiceC, ActivityRetainedC to ActivityC and ViewModelC, ActivityC to
 * FragmentC and ViewC, and FragmentC to ViewWithFragmentC. Each child can use its ancestors'
 * bindings, and three components also carry injector interfaces, for YsmApplication, MainActivity
 * and ScreenRecordingService.
 */
package com.telvania.chat;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import com.telvania.chat.call.CallViewModel_HiltModules;
import com.telvania.chat.data.sync.OutboxWorker_HiltModule;
import com.telvania.chat.di.AppModule;
import com.telvania.chat.meeting.ScreenRecordingService_GeneratedInjector;
import com.telvania.chat.ui.auth.AuthViewModel_HiltModules;
import com.telvania.chat.ui.chat.ChatViewModel_HiltModules;
import com.telvania.chat.ui.chat.RedPacketViewModel_HiltModules;
import com.telvania.chat.ui.groups.GroupDetailViewModel_HiltModules;
import com.telvania.chat.ui.groups.JoinGroupViewModel_HiltModules;
import com.telvania.chat.ui.main.MainViewModel_HiltModules;
import com.telvania.chat.ui.meeting.MeetingDirectoryViewModel_HiltModules;
import com.telvania.chat.ui.meeting.MeetingRoomViewModel_HiltModules;
import com.telvania.chat.ui.moments.MomentComposerViewModel_HiltModules;
import com.telvania.chat.ui.moments.MomentsViewModel_HiltModules;
import com.telvania.chat.ui.profile.ProfileViewModel_HiltModules;
import com.telvania.chat.ui.profile.ReferralViewModel_HiltModules;
import com.telvania.chat.ui.settings.AppearanceViewModel_HiltModules;
import com.telvania.chat.ui.settings.PrivacySecurityViewModel_HiltModules;
import com.telvania.chat.ui.settings.StorageViewModel_HiltModules;
import com.telvania.chat.ui.wallet.WalletViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

public final class YsmApplication_HiltComponents {
  /**
   * The private constructor leaves the outer class as a namespace for the nested types only, and
   * nothing here instantiates it.
   */
  private YsmApplication_HiltComponents() {
  }

  /**
   * Declares ViewWithFragmentC as a child of whichever component installs this module; here only
   * FragmentC installs it.
   */
  @dagger.Module(
      subcomponents = ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    /**
     * This binding lets code that asks for the framework ViewWithFragmentComponentBuilder receive
     * this child's Builder. Without it the child stays declared but cannot be reached through that
     * type.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Installed in ActivityC, so ViewC sees activity, retained and singleton bindings but none that
   * exist only in FragmentC.
   */
  @dagger.Module(
      subcomponents = ViewC.class
  )
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Installed in ActivityC, and FragmentC in turn installs ViewWithFragmentCBuilderModule, which
   * places ViewWithFragmentC two levels below the activity.
   */
  @dagger.Module(
      subcomponents = FragmentC.class
  )
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC rather than ActivityC, so ViewModelC sits beside ActivityC as a
   * sibling and cannot use bindings that exist only in the activity component.
   */
  @dagger.Module(
      subcomponents = ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, which makes ActivityC a child of the retained component rather
   * than a direct child of SingletonC.
   */
  @dagger.Module(
      subcomponents = ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Installed in SingletonC, so ServiceC hangs directly off the root and sees only root-level
   * bindings.
   */
  @dagger.Module(
      subcomponents = ServiceC.class
  )
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * Installed in SingletonC, and this is the only route from the root to the activity, fragment,
   * view and view-model branches.
   */
  @dagger.Module(
      subcomponents = ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Leaf component with no modules of its own. It adds no bindings and relies entirely on what it
   * inherits through FragmentC, ActivityC, ActivityRetainedC and SingletonC.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * FragmentC lists ViewWithFragmentCBuilderModule and implements the matching builder entry
   * point, so a fragment-level component can hand out ViewWithFragmentC builders. It also
   * implements the fragment entry point of DefaultViewModelFactories.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Leaf component with no modules. As a child of ActivityC, it sees activity, retained and
   * singleton bindings but nothing from FragmentC.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Holds one BindsModule per view model plus the view-model factory module. The 17 view models
   * listed here match the 17 KeyModule entries on ActivityRetainedC one for one, so adding or
   * removing a view model means editing both lists.
   */
  @Subcomponent(
      modules = {
          AppearanceViewModel_HiltModules.BindsModule.class,
          AuthViewModel_HiltModules.BindsModule.class,
          CallViewModel_HiltModules.BindsModule.class,
          ChatViewModel_HiltModules.BindsModule.class,
          GroupDetailViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          JoinGroupViewModel_HiltModules.BindsModule.class,
          MainViewModel_HiltModules.BindsModule.class,
          MeetingDirectoryViewModel_HiltModules.BindsModule.class,
          MeetingRoomViewModel_HiltModules.BindsModule.class,
          MomentComposerViewModel_HiltModules.BindsModule.class,
          MomentsViewModel_HiltModules.BindsModule.class,
          PrivacySecurityViewModel_HiltModules.BindsModule.class,
          ProfileViewModel_HiltModules.BindsModule.class,
          RedPacketViewModel_HiltModules.BindsModule.class,
          ReferralViewModel_HiltModules.BindsModule.class,
          StorageViewModel_HiltModules.BindsModule.class,
          WalletViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Installs the fragment and view builder modules and implements their two builder entry points.
   * Through MainActivity_GeneratedInjector it also exposes injectMainActivity, so MainActivity is
   * injected at this level with activity, retained and singleton bindings in reach.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements MainActivity_GeneratedInjector, ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * The view-model KeyModules sit here, one level above the matching BindsModules in ViewModelC,
   * together with the lifecycle and SavedStateHandle modules. The two builder modules make
   * ActivityC and ViewModelC children of this component, so both share anything bound at this
   * level.
   */
  @Subcomponent(
      modules = {
          AppearanceViewModel_HiltModules.KeyModule.class,
          AuthViewModel_HiltModules.KeyModule.class,
          CallViewModel_HiltModules.KeyModule.class,
          ChatViewModel_HiltModules.KeyModule.class,
          GroupDetailViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          JoinGroupViewModel_HiltModules.KeyModule.class,
          MainViewModel_HiltModules.KeyModule.class,
          MeetingDirectoryViewModel_HiltModules.KeyModule.class,
          MeetingRoomViewModel_HiltModules.KeyModule.class,
          MomentComposerViewModel_HiltModules.KeyModule.class,
          MomentsViewModel_HiltModules.KeyModule.class,
          PrivacySecurityViewModel_HiltModules.KeyModule.class,
          ProfileViewModel_HiltModules.KeyModule.class,
          RedPacketViewModel_HiltModules.KeyModule.class,
          ReferralViewModel_HiltModules.KeyModule.class,
          StorageViewModel_HiltModules.KeyModule.class,
          WalletViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class
      }
  )
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Carries ScreenRecordingService_GeneratedInjector, so that service is injected here with only
   * root bindings available. This component has no modules and no children.
   */
  @Subcomponent
  public abstract static class ServiceC implements ScreenRecordingService_GeneratedInjector, ServiceComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  @Component(
      modules = {
          AppModule.class,
          ApplicationContextModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          HiltWrapper_WorkerFactoryModule.class,
          OutboxWorker_HiltModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements YsmApplication_GeneratedInjector, FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent {
  }
}
