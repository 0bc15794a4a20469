/*
 * Describes how a target behaves: its TargetStyle, completion rule and points, timeout, fall-time
 * flag, external trigger style, display name, and one ZoneConfig per TargetZone. The constructor
 * fills every field with defaults and creates all zone configs up front, so the map holds every
 * zone from the start. Profile setters publish the matching Observer callback through a private
 * channel. ZoneConfig, as an inner class, publishes through the same channel and reads the owning
 * profile's current type to work out its effective values.
 */
package com.melvarix.common.domain;

import com.melvarix.common.util.Action1;
import com.melvarix.common.util.ObjectUtils;
import com.melvarix.common.util.ObserverChannel;
import com.melvarix.common.util.PublishableObserverChannel;

import java.util.EnumMap;

public class TargetProfile implements ObserverChannel<TargetProfile.Observer>
{
	/**
	 * Holds per-zone settings, and only TargetProfile can construct one. Only setStyle publishes a
	 * change; the display name, extension source, hit and point setters store their values
	 * silently.
	 */
	public class ZoneConfig
	{
		private int pointsPerHit;

		private int hitsRequired;

		private int hitsOptional;

		private ZoneStyle style;

		private String displayName;

		private TargetZone extensionSourceZone;

		private final TargetZone zone;

		/**
		 * Starts inactive with zero hits and points, ZONE_1 as extension source and an empty
		 * display name.
		 */
		private ZoneConfig(final TargetZone zone)
		{
			this.style = ZoneStyle.INACTIVE;
			this.hitsRequired = 0;
			this.hitsOptional = 0;
			this.pointsPerHit = 0;
			this.extensionSourceZone = TargetZone.ZONE_1;
			this.displayName = "";
			this.zone = zone;
		}

		public void setStyle(final ZoneStyle style)
		{
			this.style = style;
			TargetProfile.this.observerChannel.publish(new Action1<Observer>()
			{
				@Override
				public void call(final Observer observer)
				{
					observer.onZoneConfigChanged(ZoneConfig.this.zone);
				}
			});
		}

		/**
		 * The profile's TargetStyle overrides the stored style: when its behavior marks this zone
		 * as an extension zone the result is EXTENSION, otherwise it is the stored style. Because
		 * the type is read live, setType can change this result without any onZoneConfigChanged
		 * being published.
		 */
		public ZoneStyle getEffectiveStyle()
		{
			if (TargetProfile.this.type.getZoneBehavior(this.zone).isExtensionZone())
			{
				return ZoneStyle.EXTENSION;
			}
			return this.style;
		}

		/**
		 * Follows the same override rule as getEffectiveStyle: an extension zone under the current
		 * type reports the type's extension source, and only otherwise the stored
		 * extensionSourceZone.
		 */
		public TargetZone getEffectiveExtensionSourceZone()
		{
			if (TargetProfile.this.type.getZoneBehavior(this.zone).isExtensionZone())
			{
				return TargetProfile.this.type.getZoneBehavior(this.zone).getExtensionSource();
			}
			return this.extensionSourceZone;
		}

		public String getDisplayName()
		{
			return this.displayName;
		}

		public TargetZone getExtensionSourceZone()
		{
			return this.extensionSourceZone;
		}

		public int getHitsOptional()
		{
			return this.hitsOptional;
		}

		public int getHitsRequired()
		{
			return this.hitsRequired;
		}

		public int getPointsPerHit()
		{
			return this.pointsPerHit;
		}

		public ZoneStyle getStyle()
		{
			return this.style;
		}

		public TargetZone getZone()
		{
			return this.zone;
		}

		public void setDisplayName(final String displayName)
		{
			this.displayName = displayName;
		}

		public void setExtensionSourceZone(final TargetZone extensionSourceZone)
		{
			this.extensionSourceZone = extensionSourceZone;
		}

		public void setHitsOptional(final int hitsOptional)
		{
			this.hitsOptional = hitsOptional;
		}

		public void setHitsRequired(final int hitsRequired)
		{
			this.hitsRequired = hitsRequired;
		}

		public void setPointsPerHit(final int pointsPerHit)
		{
			this.pointsPerHit = pointsPerHit;
		}
	}

	public static interface Observer
	{
		void onCompletionPointsChanged();

		void onCompletionStyleChanged();

		void onFallTimeChanged();

		void onProfileNameChanged();

		void onTimeoutMillisecondsChanged();

		void onTriggerStyleChanged();

		void onTypeChanged();

		void onZoneConfigChanged(final TargetZone zone);
	}

	/**
	 * The value -1 is used as the constructor's default timeout.
	 */
	public static final int INFINITY = -1;

	private TargetCompletionStyle completionStyle;

	private int completionPoints;

	private boolean fallTime;

	private String profileName;

	private ExternalTriggerStyle triggerStyle;

	private int timeoutMilliseconds;

	private TargetStyle type;

	private final PublishableObserverChannel<Observer> observerChannel = new PublishableObserverChannel<Observer>();

	/**
	 * Filled for every TargetZone in the constructor and never added to or cleared afterwards, so
	 * a lookup with a non-null zone always finds a config.
	 */
	private final EnumMap<TargetZone, ZoneConfig> zoneConfigs = new EnumMap<TargetZone, ZoneConfig>(TargetZone.class);

	private final String targetProfileTag;

	public TargetProfile(final String targetProfileTag)
	{
		this.type = TargetStyle.TESTER;
		this.completionStyle = TargetCompletionStyle.ANY_ZONE;
		this.completionPoints = 0;
		this.timeoutMilliseconds = INFINITY;
		this.fallTime = false;
		this.triggerStyle = ExternalTriggerStyle.UNUSED;
		this.profileName = "Custom";
		this.targetProfileTag = targetProfileTag;
		for (final TargetZone zone : TargetZone.values())
		{
			this.zoneConfigs.put(zone, new ZoneConfig(zone));
		}
	}

	/**
	 * Publishes onTypeChanged only. Zone configs send no event of their own, even though their
	 * effective style and extension source are read from the type.
	 */
	public void setType(final TargetStyle type)
	{
		this.type = type;
		this.observerChannel.publish(new Action1<Observer>()
		{
			@Override
			public void call(final Observer observer)
			{
				observer.onTypeChanged();
			}
		});
	}

	/**
	 * Returns the stored config object, so changes made through it alter this profile directly.
	 */
	public ZoneConfig getZoneConfig(final TargetZone zone)
	{
		return this.zoneConfigs.get(zone);
	}

	/**
	 * This setter and those below it, except setProfileName, publish even when the value is
	 * unchanged.
	 */
	public void setCompletionStyle(final TargetCompletionStyle completionStyle)
	{
		this.completionStyle = completionStyle;
		this.observerChannel.publish(new Action1<Observer>()
		{
			@Override
			public void call(final Observer observer)
			{
				observer.onCompletionStyleChanged();
			}
		});
	}

	public void setCompletionPoints(final int completionPoints)
	{
		this.completionPoints = completionPoints;
		this.observerChannel.publish(new Action1<Observer>()
		{
			@Override
			public void call(final Observer observer)
			{
				observer.onCompletionPointsChanged();
			}
		});
	}

	public void setTimeoutMilliseconds(final int timeoutMilliseconds)
	{
		this.timeoutMilliseconds = timeoutMilliseconds;
		this.observerChannel.publish(new Action1<Observer>()
		{
			@Override
			public void call(final Observer observer)
			{
				observer.onTimeoutMillisecondsChanged();
			}
		});
	}

	public void setFallTime(final boolean fallTime)
	{
		this.fallTime = fallTime;
		this.observerChannel.publish(new Action1<Observer>()
		{
			@Override
			public void call(final Observer observer)
			{
				observer.onFallTimeChanged();
			}
		});
	}

	public void setTriggerStyle(final ExternalTriggerStyle triggerStyle)
	{
		this.triggerStyle = triggerStyle;
		this.observerChannel.publish(new Action1<Observer>()
		{
			@Override
			public void call(final Observer observer)
			{
				observer.onTriggerStyleChanged();
			}
		});
	}

	/**
	 * The only profile setter that skips publishing when the new name equals the current one,
	 * compared with ObjectUtils.equal.
	 */
	public void setProfileName(final String profileName)
	{
		if (!ObjectUtils.equal(this.profileName, profileName))
		{
			this.profileName = profileName;
			this.observerChannel.publish(new Action1<Observer>()
			{
				@Override
				public void call(final Observer observer)
				{
					observer.onProfileNameChanged();
				}
			});
		}
	}

	@Override
	public void addObserver(final Observer observer)
	{
		this.observerChannel.addObserver(observer);
	}

	@Override
	public boolean removeObserver(final Observer observer)
	{
		return this.observerChannel.removeObserver(observer);
	}

	public int getCompletionPoints()
	{
		return this.completionPoints;
	}

	public TargetCompletionStyle getCompletionStyle()
	{
		return this.completionStyle;
	}

	public boolean getFallTime()
	{
		return this.fallTime;
	}

	public String getProfileName()
	{
		return this.profileName;
	}

	public String getTargetProfileTag()
	{
		return this.targetProfileTag;
	}

	public int getTimeoutMilliseconds()
	{
		return this.timeoutMilliseconds;
	}

	public ExternalTriggerStyle getTriggerStyle()
	{
		return this.triggerStyle;
	}

	public TargetStyle getType()
	{
		return this.type;
	}
}
