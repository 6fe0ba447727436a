/*
 * Typed view of an FxSetting's additional string properties holding delay, reverb,
 * flanger/modulation and send levels. The constructor copies each known key into a field. A value
 * that is missing, not a String or unparsable leaves that field's default. Each setter updates its
 * field and writes the value back into the same Properties as text, so the FxSetting stays in
 * step. Keys are case-sensitive and must match between the constructor and the setters (e.g.
 * "modspeed" but "modDepth").
 */
package de.norrelia.ufxloops.core;

import de.norrelia.ufxloops.bo.FxSetting;

import java.util.Properties;

public final class EffectSettings
{

  public boolean pingPong=false;
  /**
   * Default 3/16f evaluates to 0.1875.
   */
  public float delay = 3/16f;
  public float predelay=0;
  public int roomSize = 2;
  
  public float feedback = 0.5f;
  /**
   * Read from "reverbfeedback" but has no getter or setter here.
   */
  private float reverbFeedback = 0.7f;
  public float highCut = 0;
  public float lowCut = 0;
  
  public float fxToRevSend = 0;

  public int delayQuantize = 16;
  
  public float flangerDelay = 0;
  public float flangerStereo = 0;
  public float modSpeed = 1;
  public float modDepth = 0;
  
  public float reverbSend = 0;
  public float fxSend = 0;
  public int fxSendChannel;
  
  /**
   * Shared with the caller; every setter writes into this object's property map.
   */
  FxSetting setting;
  
  public EffectSettings(final FxSetting item)
  {
    setting = item;
    Properties map = item.getAdditionalProps();
    if (map != null)
    {      
      if (map.get("pingpong") != null)
      {
        try
        {
          // Any text other than "true" (case-insensitive) parses as false.
          pingPong = Boolean.parseBoolean((String) map.get("pingpong"));
        } catch (Exception e)
        {
        }
      }
      if (map.get("delay") != null)
      {
        try
        {
          // A non-String stored value throws ClassCastException in the cast; the catch leaves the
          // default.
          delay = Float.parseFloat((String) map.get("delay"));
        } catch (Exception e)
        {
        }
      }
      if (map.get("feedback") != null)
      {
        try
        {
          feedback = Float.parseFloat((String) map.get("feedback"));
        } catch (Exception e)
        {
        }
      }
      if (map.get("highcut") != null)
      {
        try
        {
          highCut = Float.parseFloat((String) map.get("highcut"));
        } catch (Exception e)
        {
        }
      }
      if (map.get("lowcut") != null)
      {
        try
        {
          lowCut = Float.parseFloat((String) map.get("lowcut"));
        } catch (Exception e)
        {
        }
      }
      if (map.get("reverbfeedback") != null)
      {
        try
        {
          reverbFeedback = Float.parseFloat((String) map.get("reverbfeedback"));
        } catch (Exception e)
        {
        }
      }
      if (map.get("predelay") != null)
      {
        try
        {
          predelay = Float.parseFloat((String) map.get("predelay"));
        } catch (Exception e)
        {
        }
      }
      if (map.get("roomsize") != null)
      {
        try
        {
          roomSize = Integer.parseInt((String) map.get("roomsize"));
        } catch (Exception e)
        {
        }
      }
      if (map.get("delayQuantize") != null)
      {
        try
        {
          delayQuantize = Integer.parseInt((String) map.get("delayQuantize"));
        } catch (Exception e)
        {
        }
      }
      if (map.get("fxtorevsend") != null)
      {
        try
        {
          fxToRevSend = Float.parseFloat((String) map.get("fxtorevsend"));
        } catch (Exception e)
        {
        }
      }
      if (map.get("flchdelay") != null)
      {
        try
        {
          flangerDelay = Float.parseFloat((String) map.get("flchdelay"));
        } catch (Exception e)
        {
        }
      }
      if (map.get("flchstereo") != null)
      {
        try
        {
          flangerStereo = Float.parseFloat((String) map.get("flchstereo"));
        } catch (Exception e)
        {
        }
      }
      if (map.get("modspeed") != null)
      {
        try
        {
          modSpeed = Float.parseFloat((String) map.get("modspeed"));
        } catch (Exception e)
        {
        }
      }
      if (map.get("modDepth") != null)
      {
        try
        {
          modDepth = Float.parseFloat((String) map.get("modDepth"));
        } catch (Exception e)
        {
        }
      }
      if (map.get("reverbSend") != null)
      {
        try
        {
          reverbSend = Float.parseFloat((String) map.get("reverbSend"));
        } catch (Exception e)
        {
        }
      }
      if (map.get("fxSend") != null)
      {
        try
        {
          fxSend = Float.parseFloat((String) map.get("fxSend"));
        } catch (Exception e)
        {
        }
      }
      if (map.get("fxSendChannel") != null)
      {
        try
        {
          fxSendChannel = Integer.parseInt((String) map.get("fxSendChannel"));
        } catch (Exception e)
        {
        }
      }
    }
  }

  /**
   * Setters exist only for some fields; pingPong, delay, predelay, delayQuantize and
   * reverbFeedback can be written only through setProperty.
   */
  public void setFxSendChannel(int fxSendChannel)
  {
    this.fxSendChannel = fxSendChannel;
    setProperty("fxSendChannel", fxSendChannel);
  }

  public void setReverbSend(float reverbSend)
  {
    this.reverbSend = reverbSend;
    setProperty("reverbSend", reverbSend);
  }

  public void setFxSend(float fxSend)
  {
    this.fxSend = fxSend;
    setProperty("fxSend", fxSend);
  }

  public void setRoomSize(int roomSize)
  {
    this.roomSize = roomSize;
    setProperty("roomsize", roomSize);
  }

  public void setFeedback(float feedback)
  {
    this.feedback = feedback;
    setProperty("feedback", feedback);
  }

  public void setHighCut(float highCut)
  {
    this.highCut = highCut;
    setProperty("highcut", highCut);
  }

  public void setLowCut(float lowCut)
  {
    this.lowCut = lowCut;
    setProperty("lowcut", lowCut);
  }

  public void setFxToRevSend(float fxToRevSend)
  {
    this.fxToRevSend = fxToRevSend;
    setProperty("fxtorevsend", fxToRevSend);
  }

  /**
   * Stores the value as text, e.g. 0.5f becomes "0.5", which Float.parseFloat reads back
   * unchanged. Unlike the constructor, this does no null check on the property map.
   */
  public void setProperty(final String key, final Object value)
  {
    this.setting.getAdditionalProps().put(key, "" + value);
  }

  public void setFlangerDelay(float f) {
    flangerDelay = f;
    setProperty("flchdelay", flangerDelay);
  }
  public void setFlangerStereo(float f) {
    flangerStereo = f;
    setProperty("flchstereo", flangerStereo);
  }
  public void setModSpeed(float f) {
    modSpeed = f;
    setProperty("modspeed", modSpeed);
  }
  public void setModDepth(float f) {
    modDepth = f;
    setProperty("modDepth", modDepth);
  }

}
