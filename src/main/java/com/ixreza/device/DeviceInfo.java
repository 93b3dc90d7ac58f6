/*
 * Gathers a one-time snapshot of device facts (OS and app version, brand, model, screen size, CPU
 * model, total memory, root flag) and a persistent device id, all in the constructor. The CPU
 * instruction set, hardware name and language stay empty until collectHardwareInfo is called. The
 * id is read from stored preferences, generated when missing, and written back so later instances
 * reuse it. CPU and memory figures come from parsing /proc/cpuinfo and /proc/meminfo. The CPU ABI
 * is read from the system property through reflection.
 */
package com.ixreza.device;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.ixreza.agent.android.Agent;
import com.ixreza.agent.android.util.AgentFlags;
import com.ixreza.agent.android.util.DataSender;
import com.ixreza.agent.android.util.RootDetector;
import com.ixreza.agent.android.util.StringUtils;
import com.ixreza.activity.ActivityTracker;
import com.ixreza.core.AgentConfig;
import com.ixreza.logging.LogManager;
import com.ixreza.logging.Logger;
import com.ixreza.udid.UdidGenerator;
import com.ixreza.settings.SettingsStore;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.UUID;

public final class DeviceInfo
{
    /**
     * Filled by readCpuAbi on every call and used by getSystemProperty, so getSystemProperty works
     * only after readCpuAbi has set it.
     */
    private Method systemPropertyGetter;
    String osVersion = "";
    /** APP版本 **/
    private String appVersion = "";
    String wiseId = "";
    /** 设备品牌 **/
    String brandName = "";
    /** 设备型号 **/
    String model = "";
    String cpuModel = "";
    String cpuInstructionSet = "";
    String cpuHardware = "";
    /**是否root**/
    boolean isRoot = false;
    String displaySize = "";
    String language = "";

    String osCustomVersion = "";

    float totalMemory;

    /**总共rom**/
    float totalRom = 0.0f;

    private Context context = null;

    private Logger logger = LogManager.getLogger();

    /**
     * A null context falls back to DataSender.getContext(); appContext is reassigned so the
     * preference calls below use the same fallback.
     */
    public DeviceInfo(Context appContext)
    {
        if (appContext == null)
            appContext = DataSender.getContext();
        this.context = appContext;
        String version = RootDetector.isHarmony() ?
                "harmony_" + RootDetector.getHarmonyPlatformVersion() :
                Build.VERSION.RELEASE;
        this.osVersion = version ;
        this.appVersion = AgentConfig.getInstance().getAppVersion();
        AgentConfig.getInstance().initContext(this.context);
        this.brandName = (toUtf8IfNotGbk(Build.BRAND));
        this.model = (toUtf8IfNotGbk(Build.MODEL));
        final DisplayMetrics dm = new DisplayMetrics();
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // From API 17 getRealMetrics gives the full panel size including system bars; older
        // versions only offer getMetrics, which leaves those bars out.
        if (Build.VERSION.SDK_INT >= 17)
            display.getRealMetrics(dm);
        else
            display.getMetrics(dm);
        // Stored as width*height in pixels, e.g. a 1080 by 2340 panel gives "1080*2340".
        this.displaySize = dm.widthPixels + "*" + dm.heightPixels;
        this.wiseId = ActivityTracker.getStringPref(appContext, "configuration", "udid");
        // A stored value of the string "null", an empty value or "NAN" all count as no id, so an
        // earlier failed attempt that saved "NAN" is retried on the next construction.
        if (("null".equals(this.wiseId)) || (StringUtils.isEmpty(this.wiseId)) || (this.wiseId.equals("NAN")))
        {
            // The generator is consulted only when the settings allow a device id and neither
            // privacy nor restricted mode is on; otherwise the fallback below decides.
            if ((SettingsStore.getInstance(appContext).isDeviceIdAllowed()) && (!AgentFlags.privacyMode) && (!AgentFlags.restrictedMode))
                this.wiseId = UdidGenerator.generate(appContext);
            if (("null".equals(this.wiseId)) || (StringUtils.isEmpty(this.wiseId)) || (this.wiseId.equals("NAN")))
            {
                try
                {
                    // The seed mixes the model with a random UUID, so the name-based UUID differs
                    // on every fallback; it persists only because it is saved below.
                    String seed = Build.MODEL + "_" + UUID.randomUUID().toString();
                    this.wiseId = UUID.nameUUIDFromBytes(seed.getBytes("utf-8")).toString();
                }
                catch (UnsupportedEncodingException e)
                {
                    this.wiseId = "NAN";
                }
                catch (Throwable e)
                {
                    this.wiseId = "NAN";
                }
            }
            // Saves whatever was settled on, including "NAN", so the preference always holds the
            // latest result.
            ActivityTracker.putStringPref(appContext, "configuration", "udid", this.wiseId);
        }
        this.cpuModel = readCpuModel();
        this.totalMemory = readTotalMemory();
        this.isRoot = RootDetector.hasSuBinary();
        this.totalRom = 10.0F;
        this.osCustomVersion = Build.VERSION.CODENAME;
    }

    /**
     * When the text cannot be encoded as GBK, its chars are treated as Latin-1 bytes and decoded
     * as UTF-8, so text whose UTF-8 bytes were read as Latin-1 comes back as the intended chars.
     * Empty text, GBK-encodable text and any decoding failure return the input unchanged.
     */
    private static String toUtf8IfNotGbk(String text)
    {
        if (TextUtils.isEmpty(text))
            return text;
        if (!Charset.forName("GBK").newEncoder().canEncode(text))
        {
            try
            {
                String str = new String(text.getBytes("ISO-8859-1"), "utf-8");
                return str;
            }
            catch (Exception e)
            {
                return text;
            }
        }
        return text;
    }

    /**
     * Resolves the hidden android.os.SystemProperties.get(String, String) and reads
     * ro.product.cpu.abi. If the class or method cannot be found, it returns "NullInstructionSet".
     */
    private String readCpuAbi()
    {
        String str = "NullInstructionSet";
        try
        {
            this.systemPropertyGetter = Class.forName("android.os.SystemProperties").getMethod("get", new Class[] { String.class, String.class });
            str = getSystemProperty("ro.product.cpu.abi", "NullInstructionSet");
        }
        catch (ClassNotFoundException | SecurityException | NoSuchMethodException e)
        {
        }
        return str;
    }

    private String getSystemProperty(String key, String defaultValue)
    {
        try
        {
            // The receiver is null because SystemProperties.get is static; the call's own default
            // is returned if the invocation fails.
            return (String)this.systemPropertyGetter.invoke(null, new Object[] { key, defaultValue });
        }
        catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e)
        {
            return defaultValue;
        }
    }

    /**
     * 读取总内存(MB)
     */
    private float readTotalMemory()
    {
        BufferedReader bufferedReader = null;
        FileReader fileReader = null;
        try
        {
            fileReader = new FileReader("/proc/meminfo");
            bufferedReader = new BufferedReader(fileReader, 8192);
            // The first line of /proc/meminfo looks like "MemTotal:  3891200 kB"; token 1 is the
            // size in kB, and 3891200 / 1024 gives 3800.0 MB.
            float memoryMb = Float.valueOf(bufferedReader.readLine().split("\\s+")[1]).floatValue() / 1024.0F;
            // Rounds to two decimals; Locale.ENGLISH keeps '.' as the decimal mark, which
            // Float.parseFloat needs. It also sets the field directly besides returning the value.
            this.totalMemory = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", new Object[] { Float.valueOf(memoryMb) }));
            return this.totalMemory;
        }
        catch (IOException e)
        {
            this.logger.info("read meminfo exception:" + e);
            return 0.0F;
        }
        finally
        {
            try
            {
                if (bufferedReader != null)
                    bufferedReader.close();
                if (fileReader != null)
                    fileReader.close();
            }
            catch (IOException closeException)
            {
                closeException.printStackTrace();
            }
        }
    }

    private String readCpuModel()
    {
        String result = "";
        String abi = readCpuAbi();
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try
        {
            // On ARM the first cpuinfo line is used. For example "Processor : AArch64 Processor
            // rev 4 (aarch64)" splits into tokens, and joining from index 2 skips the label and
            // colon, giving "AArch64 Processor rev 4 (aarch64)".
            if (abi.trim().toLowerCase().contains("arm"))
            {
                fileReader = new FileReader("/proc/cpuinfo");
                bufferedReader = new BufferedReader(fileReader, 8192);
                String line = bufferedReader.readLine();
                if (line != null)
                {
                    String[] parts = line.split("\\s+");
                    for (int index = 2; index < parts.length; index++)
                        result = result + parts[index] + " ";
                }
                result = result.trim();
            }
            else
            {
                fileReader = new FileReader("/proc/cpuinfo");
                bufferedReader = new BufferedReader(fileReader, 8192);
                // Other ABIs scan at most the first ten lines and stop at the first empty line.
                // The value after ':' is taken from the first line whose value starts with "intel"
                // in any case, returned untrimmed with its leading space.
                int count = 0;
                while (true)
                {
                    String line = bufferedReader.readLine();
                    if ((line == null) || (line.length() <= 0))
                        break;
                    count++;
                    if (count > 10)
                        break;
                    String[] parts = line.split(":");
                    if (!parts[1].trim().toLowerCase().startsWith("intel"))
                        continue;
                    result = parts[1];
                    break;
                }
            }
            // Returns an empty string when nothing matched.
            return result;
        }
        catch (IOException e)
        {
            this.logger.error("read cpuinfo exception:" + e);
            return result;
        }
        finally
        {
            try
            {
                if (bufferedReader != null)
                    bufferedReader.close();
                if (fileReader != null)
                    fileReader.close();
            }
            catch (IOException closeException)
            {
                closeException.printStackTrace();
            }
        }
    }

    public final String getWiseId()
    {
        return this.wiseId;
    }

    /**
     * Only the identity and hardware fields are printed; memory, ROM and the custom OS version are
     * left out.
     */
    public final String toString()
    {
        return "DeviceInfo { osVersion='" + this.osVersion + "', appVersion='" +
                this.appVersion + "', mWiseId='" + this.wiseId + "', bandName='" +
                this.brandName + "', model='" + this.model + "', cpuModel='" +
                this.cpuModel + "', cpuIS='" + this.cpuInstructionSet + "', cpuVendor='" +
                this.cpuHardware + "', language='" + this.language + "', displaySize='" +
                this.displaySize + "', isRoot='" + this.isRoot + "' }";
    }

    /**
     * Re-reads the property through reflection on every call instead of returning
     * cpuInstructionSet.
     */
    public final String getCpuAbi()
    {
        return readCpuAbi();
    }

    /**
     * Fills the three fields the constructor leaves empty. A failure part way leaves the fields
     * set before it in place and only logs the exception.
     */
    public final void collectHardwareInfo()
    {
        try
        {
            this.cpuInstructionSet = readCpuAbi();
            AgentConfig.logger.warn("WiseAPMSDK check cpuInstructionSet : " + this.cpuInstructionSet);
            this.cpuHardware = Build.HARDWARE;
            this.language = context.getResources().getConfiguration().locale.getLanguage();
            return;
        }
        catch (Exception e)
        {
            this.logger.logException("WiseAPMSDK-DI", e);
        }
    }
}
