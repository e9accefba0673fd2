/*
 * Computes lunar-calendar timings and supplies the app with static helpers around them. Julian Day
 * numbers tie the code together: iterateTithiEnd and getGauraPurnimaJd find phase moments from Sun
 * and Moon longitudes, and jdToDateParts with its wrappers turns a JD back into civil date parts,
 * calendars or LocalDates. Much of the code reads or writes shared state in Current, above all
 * chandravarsha, whose adhika-masa fields decide how loadLocalizedNames orders masa and ekadashi
 * names and how readFastDescription maps a fast to its raw resource. loadLocalizedNames needs
 * chandravarsha loaded first and clears fastEkadashiArray_, so descriptions read empty until that
 * array is filled again. The rest covers UI language, the daily alarm, the notification channel,
 * preference checks and reading input views.
 */
package com.teltavio.calendar.corelib;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.teltavio.calendar.AlarmReceiver;
import com.teltavio.calendar.R;
import com.mhuss.AstroLib.AstroDate;

import astro.ArcBounds;
import astro.ArcCalculator;
import astro.AstroException;
import astro.Coordinates;
import astro.MoonPosition;
import astro.SolarPosition;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.JulianFields;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds only static members and lookup tables; gregorianYearLabels, gaurabdaYearLabels and
 * lunarMonthStartJulianDays each put the year starting in 1894 at index 0, and getGauraPurnimaJd
 * relies on that year - 1894 offset.
 */
public final class CalendarUtils
{
    /** Tithi names, Amanta order (30) */
    public static final String[] tithiNames = {"Pratipat", "Dvitiya", "Tritiya", "Chaturthi", "Panchami", "Shasti", "Saptami",
            "Ashtami", "Navami", "Dashami", "Ekadashi", "Dvadashi", "Trayodashi", "Chaturdashi", "Amavasya", "Pratipat",
            "Dvitiya", "Tritiya", "Chaturthi", "Panchami", "Shasti", "Saptami", "Ashtami", "Navami", "Dashami",
            "Ekadashi", "Dvadashi", "Trayodashi", "Chaturdashi", "Purnima"};
    /** Deity names (27) */
    public static final String[] deityNames = {"Dhata", "Krishna", "Visma", "Vishnu", "Basatkar", "Vutavabya Vabatprabhu",
            "Vutvrt", "Vutkrt", "Vaba", "Vutatma", "Vutavabana", "Abbyakta", "Pundarikaksa", "Vismakarma", "Sacisraba",
            "Sadvhava", "Vaban", "Varta", "Prabhava", "Prabhu", "Iswara", "Apramayo", "Hrsikesh", "Padmanabha",
            "Amarprabhu", "Aghraya", "Sasvata"};
    /** Nakshatra names (27) */
    public static final String[] nakshatraNames = {"Ashvini", "Bharani", "Krittika", "Rohini", "Mrigashira", "Ardra", "Punarvashu",
            "Pusyami", "Ashlesa", "Magha", "Purva-phalguni", "Uttara-phalguni", "Hasta", "Chitra", "Swati", "Vishakha",
            "Anuradha", "Jyestha", "Mula", "Purva-asadha", "Uttara-asadha", "Shravana", "Dhanistha", "Satabhisa",
            "Purva-bhadra", "Uttara-bhadra", "Revati"};
    /** Yoga names (27) */
    public static final String[] yogaNames = {"Viskumba", "Priti", "Ayusmana", "Saubhagya", "Shobhana", "Atiganda", "Sukarma",
            "Dhriti", "Sula", "Ganda", "Vriddhi", "Dhruva", "Vyaghata", "Harsana", "Vajra", "Siddhi", "Vyatipata",
            "Variyana", "Parigha", "Shiva", "Siddha", "Sadhya", "Shubha", "Shukla", "Brahma", "Indra", "Vaidhriti"};
    /** Karana names (60) */
    public static final String[] karanaNames = {"Kimstughna", "Bava", "Balava", "Kaulava", "Taitila", "Garaja", "Vanija", "Visti",
            "Bava", "Balava", "Kaulava", "Taitila", "Garaja", "Vanija", "Visti", "Bava", "Balava", "Kaulava", "Taitila",
            "Garaja", "Vanija", "Visti", "Bava", "Balava", "Kaulava", "Taitila", "Garaja", "Vanija", "Visti", "Bava",
            "Balava", "Kaulava", "Taitila", "Garaja", "Vanija", "Visti", "Bava", "Balava", "Kaulava", "Taitila",
            "Garaja", "Vanija", "Visti", "Bava", "Balava", "Kaulava", "Taitila", "Garaja", "Vanija", "Visti", "Bava",
            "Balava", "Kaulava", "Taitila", "Garaja", "Vanija", "Visti", "Shakuni", "Catuspada", "Nagava"};
    /** Weekday (vara) names */
    public static final String[] varaNames = {"Bhanuvara", "Somavara", "Mangalavara", "Budhavara", "Guruvara", "Sukravara",
            "Sanivara"};
    /** Masa name pairs */
    public static final String[] masaPairNames = {"Pausa-Magha", "Magha-Phalguna", "Phalguna-Chaitra", "Chaitra-Vaishakha",
            "Vaishakha-Jyestha", "Jyestha-Asadha", "Asadha-Shravana", "Shravana-Bhadrapada", "Bhadrapada-Ashvina",
            "Ashvina-Kartika", "Kartika-Margashirsa", "Margashirsa-Pausa"};
    /** Masa presiding deity pairs */
    public static final String[] masaDeityPairNames = {"Narayana-Madhava", "Madhava-Govinda", "Govinda-Vishnu", "Vishnu-Madhusudana",
            "Madhusudana-Trivikrama", "Trivikrama-Vamana", "Vamana-Shridhara", "Shridhara-Hrishikesha",
            "Hrishikesha-Padmanabha", "Padmanabha-Damodara", "Damodara-Keshava", "Keshava-Narayana"};
    /** Maps a tithi index to its Amanta index */
    public static final int[] tithiIndexOffsets = {15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 0, 1, 2, 3, 4, 5, 6, 7,
            8, 9, 10, 11, 12, 13, 14};
    /** Precomputed JD values for the years 1894 to 2114 */
    public static final double[] lunarMonthStartJulianDays = {2.412909091528146E06, 2.413263651592967E06, 2.4136477234045123E06,
            2.4140023945297743E06, 2.4143568953251913E06, 2.4147407632760815E06, 2.4150948420606307E06,
            2.4154488367475346E06, 2.41583264017E06, 2.4161870094105694E06, 2.4165416171650854E06,
            2.4169257055571442E06, 2.4172803457380873E06, 2.4176347662676875E06, 2.418018603503419E06,
            2.418372622532095E06, 2.4187563482141485E06, 2.419110499309342E06, 2.41946494614724E06,
            2.4198489976133695E06, 2.4202036798808565E06, 2.4205582731178305E06, 2.4209422272825744E06,
            2.421296415799347E06, 2.4216801483358988E06, 2.422034154070331E06, 2.422388384275775E06,
            2.4227723469305756E06, 2.4231269686939334E06, 2.4234816419254E06, 2.4238656880964413E06,
            2.424220098428272E06, 2.424603917421912E06, 2.4249579341682475E06, 2.425311977697456E06,
            2.425695824525858E06, 2.426050291244642E06, 2.426404942245259E06, 2.426789026627007E06,
            2.427143615741834E06, 2.4274979352367255E06, 2.4278817308662124E06, 2.428235718550634E06,
            2.4286194675846486E06, 2.428973719635426E06, 2.429328250882783E06, 2.4297123153982535E06,
            2.43006699152689E06, 2.430421514533109E06, 2.430805422972564E06, 2.431159519967817E06,
            2.4315432400002005E06, 2.431897300071173E06, 2.4322516362738535E06, 2.4326356327858297E06,
            2.4329902942792214E06, 2.433344940944363E06, 2.433728952100639E06, 2.434083260547703E06,
            2.4344372916755853E06, 2.434821030369232E06, 2.4351751544242622E06, 2.4355590502610067E06,
            2.4359135992090027E06, 2.4362682701635966E06, 2.4366523358889804E06, 2.437006852095653E06,
            2.4373610666277288E06, 2.437744831031687E06, 2.4380988262301213E06, 2.4384826177599975E06,
            2.438836975822907E06, 2.4391915738840164E06, 2.4395756403239514E06, 2.4399302872265107E06,
            2.440284721145051E06, 2.440668579065907E06, 2.4410226076385635E06, 2.441376634187714E06,
            2.4417604824702987E06, 2.442114919574925E06, 2.4424989426079085E06, 2.442853620897554E06,
            2.443208218572693E06, 2.4435921816663225E06, 2.4439463859915887E06, 2.444300375845267E06,
            2.444684141650685E06, 2.4450383657687153E06, 2.4454223113005995E06, 2.4457769243005663E06,
            2.4461315934968535E06, 2.4465156274100696E06, 2.446870051637203E06, 2.4472241685762233E06,
            2.44760791643877E06, 2.4479619583725263E06, 2.448316268253856E06, 2.4487002634016536E06,
            2.4490549078413583E06, 2.449438966148914E06, 2.449793560636382E06, 2.45014789201798E06,
            2.4505316993422434E06, 2.4508856916076913E06, 2.4512397918363353E06, 2.4516236987178507E06,
            2.451978225482982E06, 2.4523622684570523E06, 2.4527169418492652E06, 2.4530714694922795E06,
            2.4534553752693785E06, 2.453809484208718E06, 2.4541634714212627E06, 2.4545472789142793E06,
            2.454901610800456E06, 2.4552561940012295E06, 2.4556402580090356E06, 2.4559949036383256E06,
            2.4563788952976745E06, 2.4567332154708877E06, 2.457087255073709E06, 2.457471001878635E06,
            2.457825121960929E06, 2.4581795369650833E06, 2.458563572475886E06, 2.458918242525901E06,
            2.4593022847098038E06, 2.4596568051928417E06, 2.4600110293650255E06, 2.460394793230316E06,
            2.4607487892005527E06, 2.4611029859832707E06, 2.461486948348215E06, 2.46184154693262E06,
            2.4621962165544713E06, 2.4625802488138294E06, 2.4629346885828064E06, 2.4633185335201994E06,
            2.463672569003632E06, 2.4640265916679823E06, 2.4644104471822944E06, 2.46476488293353E06,
            2.4651195207141014E06, 2.465503591161189E06, 2.4658581922403285E06, 2.466242134467011E06,
            2.4665963479503104E06, 2.4669503415816026E06, 2.467334102838977E06, 2.467688321592202E06,
            2.4680428294545137E06, 2.468426894790016E06, 2.468781568546731E06, 2.4691361110289865E06,
            2.4695200175473676E06, 2.4698741425445913E06, 2.47025787647933E06, 2.4706119143409305E06,
            2.4709662164954054E06, 2.471350224633566E06, 2.471704874241772E06, 2.472059529251175E06,
            2.4724435326475087E06, 2.472797871421592E06, 2.4731816597480355E06, 2.4735356551320176E06,
            2.473889747766321E06, 2.474273651381481E06, 2.474628178149629E06, 2.4749828479744866E06,
            2.4753669156108275E06, 2.4757214516121773E06, 2.4760756975482577E06, 2.476459457321583E06,
            2.4768134429503633E06, 2.4771972315038303E06, 2.4775515559647516E06, 2.4779061389522674E06,
            2.4782902220201707E06, 2.4786448777026013E06, 2.4789993395351814E06, 2.4793831945854733E06,
            2.479737240169582E06, 2.4801209634914957E06, 2.4804750755014326E06, 2.480829480985441E06,
            2.481213522451675E06, 2.4815682001590063E06, 2.48192281780773E06, 2.482306785846793E06,
            2.4826610201081038E06, 2.4830150170381246E06, 2.483398758781017E06, 2.4837529443024984E06,
            2.4841368912359653E06, 2.484491489742413E06, 2.4848461681434866E06, 2.485230221555385E06,
            2.4855846736138803E06, 2.485938818414486E06, 2.486322551509801E06, 2.4866765699413912E06,
            2.4870603973755683E06, 2.487414824116016E06, 2.4877694605559423E06, 2.488153547606491E06,
            2.48850816241333E06, 2.4888625283133015E06, 2.4892463373516793E06, 2.489600334688192E06,
            2.489954401581437E06, 2.4903382763928827E06, 2.4906927738306075E06, 2.4910768353622686E06,
            2.4914315181688163E06, 2.4917860757727446E06, 2.492170001333298E06, 2.492524137264357E06,
            2.4928781176812025E06, 2.4932618899924774E06};
    /** Day of month labels */
    public static final String[] dayOfMonthLabels = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15",
            "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31"};
    /** Gregorian year labels with Gaurabda years */
    public static final String[] gregorianYearLabels = {"1894 : Gaurabda 407-408", "1895 : Gaurabda 408-409", "1896 : Gaurabda 409-410",
            "1897 : Gaurabda 410-411", "1898 : Gaurabda 411-412", "1899 : Gaurabda 412-413", "1900 : Gaurabda 413-414",
            "1901 : Gaurabda 414-415", "1902 : Gaurabda 415-416", "1903 : Gaurabda 416-417", "1904 : Gaurabda 417-418",
            "1905 : Gaurabda 418-419", "1906 : Gaurabda 419-420", "1907 : Gaurabda 420-421", "1908 : Gaurabda 421-422",
            "1909 : Gaurabda 422-423", "1910 : Gaurabda 423-424", "1911 : Gaurabda 424-425", "1912 : Gaurabda 425-426",
            "1913 : Gaurabda 426-427", "1914 : Gaurabda 427-428", "1915 : Gaurabda 428-429", "1916 : Gaurabda 429-430",
            "1917 : Gaurabda 430-431", "1918 : Gaurabda 431-432", "1919 : Gaurabda 432-433", "1920 : Gaurabda 433-434",
            "1921 : Gaurabda 434-435", "1922 : Gaurabda 435-436", "1923 : Gaurabda 436-437", "1924 : Gaurabda 437-438",
            "1925 : Gaurabda 438-439", "1926 : Gaurabda 439-440", "1927 : Gaurabda 440-441", "1928 : Gaurabda 441-442",
            "1929 : Gaurabda 442-443", "1930 : Gaurabda 443-444", "1931 : Gaurabda 444-445", "1932 : Gaurabda 445-446",
            "1933 : Gaurabda 446-447", "1934 : Gaurabda 447-448", "1935 : Gaurabda 448-449", "1936 : Gaurabda 449-450",
            "1937 : Gaurabda 450-451", "1938 : Gaurabda 451-452", "1939 : Gaurabda 452-453", "1940 : Gaurabda 453-454",
            "1941 : Gaurabda 454-455", "1942 : Gaurabda 455-456", "1943 : Gaurabda 456-457", "1944 : Gaurabda 457-458",
            "1945 : Gaurabda 458-459", "1946 : Gaurabda 459-460", "1947 : Gaurabda 460-461", "1948 : Gaurabda 461-462",
            "1949 : Gaurabda 462-463", "1950 : Gaurabda 463-464", "1951 : Gaurabda 464-465", "1952 : Gaurabda 465-466",
            "1953 : Gaurabda 466-467", "1954 : Gaurabda 467-468", "1955 : Gaurabda 468-469", "1956 : Gaurabda 469-470",
            "1957 : Gaurabda 470-471", "1958 : Gaurabda 471-472", "1959 : Gaurabda 472-473", "1960 : Gaurabda 473-474",
            "1961 : Gaurabda 474-475", "1962 : Gaurabda 475-476", "1963 : Gaurabda 476-477", "1964 : Gaurabda 477-478",
            "1965 : Gaurabda 478-479", "1966 : Gaurabda 479-480", "1967 : Gaurabda 480-481", "1968 : Gaurabda 481-482",
            "1969 : Gaurabda 482-483", "1970 : Gaurabda 483-484", "1971 : Gaurabda 484-485", "1972 : Gaurabda 485-486",
            "1973 : Gaurabda 486-487", "1974 : Gaurabda 487-488", "1975 : Gaurabda 488-489", "1976 : Gaurabda 489-490",
            "1977 : Gaurabda 490-491", "1978 : Gaurabda 491-492", "1979 : Gaurabda 492-493", "1980 : Gaurabda 493-494",
            "1981 : Gaurabda 494-495", "1982 : Gaurabda 495-496", "1983 : Gaurabda 496-497", "1984 : Gaurabda 497-498",
            "1985 : Gaurabda 498-499", "1986 : Gaurabda 499-500", "1987 : Gaurabda 500-501", "1988 : Gaurabda 501-502",
            "1989 : Gaurabda 502-503", "1990 : Gaurabda 503-504", "1991 : Gaurabda 504-505", "1992 : Gaurabda 505-506",
            "1993 : Gaurabda 506-507", "1994 : Gaurabda 507-508", "1995 : Gaurabda 508-509", "1996 : Gaurabda 509-510",
            "1997 : Gaurabda 510-511", "1998 : Gaurabda 511-512", "1999 : Gaurabda 512-513", "2000 : Gaurabda 513-514",
            "2001 : Gaurabda 514-515", "2002 : Gaurabda 515-516", "2003 : Gaurabda 516-517", "2004 : Gaurabda 517-518",
            "2005 : Gaurabda 518-519", "2006 : Gaurabda 519-520", "2007 : Gaurabda 520-521", "2008 : Gaurabda 521-522",
            "2009 : Gaurabda 522-523", "2010 : Gaurabda 523-524", "2011 : Gaurabda 524-525", "2012 : Gaurabda 525-526",
            "2013 : Gaurabda 526-527", "2014 : Gaurabda 527-528", "2015 : Gaurabda 528-529", "2016 : Gaurabda 529-530",
            "2017 : Gaurabda 530-531", "2018 : Gaurabda 531-532", "2019 : Gaurabda 532-533", "2020 : Gaurabda 533-534",
            "2021 : Gaurabda 534-535", "2022 : Gaurabda 535-536", "2023 : Gaurabda 536-537", "2024 : Gaurabda 537-538",
            "2025 : Gaurabda 538-539", "2026 : Gaurabda 539-540", "2027 : Gaurabda 540-541", "2028 : Gaurabda 541-542",
            "2029 : Gaurabda 542-543", "2030 : Gaurabda 543-544", "2031 : Gaurabda 544-545", "2032 : Gaurabda 545-546",
            "2033 : Gaurabda 546-547", "2034 : Gaurabda 547-548", "2035 : Gaurabda 548-549", "2036 : Gaurabda 549-550",
            "2037 : Gaurabda 550-551", "2038 : Gaurabda 551-552", "2039 : Gaurabda 552-553", "2040 : Gaurabda 553-554",
            "2041 : Gaurabda 554-555", "2042 : Gaurabda 555-556", "2043 : Gaurabda 556-557", "2044 : Gaurabda 557-558",
            "2045 : Gaurabda 558-559", "2046 : Gaurabda 559-560", "2047 : Gaurabda 560-561", "2048 : Gaurabda 561-562",
            "2049 : Gaurabda 562-563", "2050 : Gaurabda 563-564", "2051 : Gaurabda 564-565", "2052 : Gaurabda 565-566",
            "2053 : Gaurabda 566-567", "2054 : Gaurabda 567-568", "2055 : Gaurabda 568-569", "2056 : Gaurabda 569-570",
            "2057 : Gaurabda 570-571", "2058 : Gaurabda 571-572", "2059 : Gaurabda 572-573", "2060 : Gaurabda 573-574",
            "2061 : Gaurabda 574-575", "2062 : Gaurabda 575-576", "2063 : Gaurabda 576-577", "2064 : Gaurabda 577-578",
            "2065 : Gaurabda 578-579", "2066 : Gaurabda 579-580", "2067 : Gaurabda 580-581", "2068 : Gaurabda 581-582",
            "2069 : Gaurabda 582-583", "2070 : Gaurabda 583-584", "2071 : Gaurabda 584-585", "2072 : Gaurabda 585-586",
            "2073 : Gaurabda 586-587", "2074 : Gaurabda 587-588", "2075 : Gaurabda 588-589", "2076 : Gaurabda 589-590",
            "2077 : Gaurabda 590-591", "2078 : Gaurabda 591-592", "2079 : Gaurabda 592-593", "2080 : Gaurabda 593-594",
            "2081 : Gaurabda 594-595", "2082 : Gaurabda 595-596", "2083 : Gaurabda 596-597", "2084 : Gaurabda 597-598",
            "2085 : Gaurabda 598-599", "2086 : Gaurabda 599-600", "2087 : Gaurabda 600-601", "2088 : Gaurabda 601-602",
            "2089 : Gaurabda 602-603", "2090 : Gaurabda 603-604", "2091 : Gaurabda 604-605", "2092 : Gaurabda 605-606",
            "2093 : Gaurabda 606-607", "2094 : Gaurabda 607-608", "2095 : Gaurabda 608-609", "2096 : Gaurabda 609-610",
            "2097 : Gaurabda 610-611", "2098 : Gaurabda 611-612", "2099 : Gaurabda 612-613", "2100 : Gaurabda 613-614",
            "2101 : Gaurabda 614-615", "2102 : Gaurabda 615-616", "2103 : Gaurabda 616-617", "2104 : Gaurabda 617-618",
            "2105 : Gaurabda 618-619", "2106 : Gaurabda 619-620", "2107 : Gaurabda 620-621", "2108 : Gaurabda 621-622",
            "2109 : Gaurabda 622-623", "2110 : Gaurabda 623-624", "2111 : Gaurabda 624-625", "2112 : Gaurabda 625-626",
            "2113 : Gaurabda 626-627", "2114 : Gaurabda 627-628"};
    /** Gaurabda year labels with Gregorian years */
    public static final String[] gaurabdaYearLabels = {"408 : Gregorian 1894-1895", "409 : Gregorian 1895-1896",
            "410 : Gregorian 1896-1897", "411 : Gregorian 1897-1898", "412 : Gregorian 1898-1899",
            "413 : Gregorian 1899-1900", "414 : Gregorian 1900-1901", "415 : Gregorian 1901-1902",
            "416 : Gregorian 1902-1903", "417 : Gregorian 1903-1904", "418 : Gregorian 1904-1905",
            "419 : Gregorian 1905-1906", "420 : Gregorian 1906-1907", "421 : Gregorian 1907-1908",
            "422 : Gregorian 1908-1909", "423 : Gregorian 1909-1910", "424 : Gregorian 1910-1911",
            "425 : Gregorian 1911-1912", "426 : Gregorian 1912-1913", "427 : Gregorian 1913-1914",
            "428 : Gregorian 1914-1915", "429 : Gregorian 1915-1916", "430 : Gregorian 1916-1917",
            "431 : Gregorian 1917-1918", "432 : Gregorian 1918-1919", "433 : Gregorian 1919-1920",
            "434 : Gregorian 1920-1921", "435 : Gregorian 1921-1922", "436 : Gregorian 1922-1923",
            "437 : Gregorian 1923-1924", "438 : Gregorian 1924-1925", "439 : Gregorian 1925-1926",
            "440 : Gregorian 1926-1927", "441 : Gregorian 1927-1928", "442 : Gregorian 1928-1929",
            "443 : Gregorian 1929-1930", "444 : Gregorian 1930-1931", "445 : Gregorian 1931-1932",
            "446 : Gregorian 1932-1933", "447 : Gregorian 1933-1934", "448 : Gregorian 1934-1935",
            "449 : Gregorian 1935-1936", "450 : Gregorian 1936-1937", "451 : Gregorian 1937-1938",
            "452 : Gregorian 1938-1939", "453 : Gregorian 1939-1940", "454 : Gregorian 1940-1941",
            "455 : Gregorian 1941-1942", "456 : Gregorian 1942-1943", "457 : Gregorian 1943-1944",
            "458 : Gregorian 1944-1945", "459 : Gregorian 1945-1946", "460 : Gregorian 1946-1947",
            "461 : Gregorian 1947-1948", "462 : Gregorian 1948-1949", "463 : Gregorian 1949-1950",
            "464 : Gregorian 1950-1951", "465 : Gregorian 1951-1952", "466 : Gregorian 1952-1953",
            "467 : Gregorian 1953-1954", "468 : Gregorian 1954-1955", "469 : Gregorian 1955-1956",
            "470 : Gregorian 1956-1957", "471 : Gregorian 1957-1958", "472 : Gregorian 1958-1959",
            "473 : Gregorian 1959-1960", "474 : Gregorian 1960-1961", "475 : Gregorian 1961-1962",
            "476 : Gregorian 1962-1963", "477 : Gregorian 1963-1964", "478 : Gregorian 1964-1965",
            "479 : Gregorian 1965-1966", "480 : Gregorian 1966-1967", "481 : Gregorian 1967-1968",
            "482 : Gregorian 1968-1969", "483 : Gregorian 1969-1970", "484 : Gregorian 1970-1971",
            "485 : Gregorian 1971-1972", "486 : Gregorian 1972-1973", "487 : Gregorian 1973-1974",
            "488 : Gregorian 1974-1975", "489 : Gregorian 1975-1976", "490 : Gregorian 1976-1977",
            "491 : Gregorian 1977-1978", "492 : Gregorian 1978-1979", "493 : Gregorian 1979-1980",
            "494 : Gregorian 1980-1981", "495 : Gregorian 1981-1982", "496 : Gregorian 1982-1983",
            "497 : Gregorian 1983-1984", "498 : Gregorian 1984-1985", "499 : Gregorian 1985-1986",
            "500 : Gregorian 1986-1987", "501 : Gregorian 1987-1988", "502 : Gregorian 1988-1989",
            "503 : Gregorian 1989-1990", "504 : Gregorian 1990-1991", "505 : Gregorian 1991-1992",
            "506 : Gregorian 1992-1993", "507 : Gregorian 1993-1994", "508 : Gregorian 1994-1995",
            "509 : Gregorian 1995-1996", "510 : Gregorian 1996-1997", "511 : Gregorian 1997-1998",
            "512 : Gregorian 1998-1999", "513 : Gregorian 1999-2000", "514 : Gregorian 2000-2001",
            "515 : Gregorian 2001-2002", "516 : Gregorian 2002-2003", "517 : Gregorian 2003-2004",
            "518 : Gregorian 2004-2005", "519 : Gregorian 2005-2006", "520 : Gregorian 2006-2007",
            "521 : Gregorian 2007-2008", "522 : Gregorian 2008-2009", "523 : Gregorian 2009-2010",
            "524 : Gregorian 2010-2011", "525 : Gregorian 2011-2012", "526 : Gregorian 2012-2013",
            "527 : Gregorian 2013-2014", "528 : Gregorian 2014-2015", "529 : Gregorian 2015-2016",
            "530 : Gregorian 2016-2017", "531 : Gregorian 2017-2018", "532 : Gregorian 2018-2019",
            "533 : Gregorian 2019-2020", "534 : Gregorian 2020-2021", "535 : Gregorian 2021-2022",
            "536 : Gregorian 2022-2023", "537 : Gregorian 2023-2024", "538 : Gregorian 2024-2025",
            "539 : Gregorian 2025-2026", "540 : Gregorian 2026-2027", "541 : Gregorian 2027-2028",
            "542 : Gregorian 2028-2029", "543 : Gregorian 2029-2030", "544 : Gregorian 2030-2031",
            "545 : Gregorian 2031-2032", "546 : Gregorian 2032-2033", "547 : Gregorian 2033-2034",
            "548 : Gregorian 2034-2035", "549 : Gregorian 2035-2036", "550 : Gregorian 2036-2037",
            "551 : Gregorian 2037-2038", "552 : Gregorian 2038-2039", "553 : Gregorian 2039-2040",
            "554 : Gregorian 2040-2041", "555 : Gregorian 2041-2042", "556 : Gregorian 2042-2043",
            "557 : Gregorian 2043-2044", "558 : Gregorian 2044-2045", "559 : Gregorian 2045-2046",
            "560 : Gregorian 2046-2047", "561 : Gregorian 2047-2048", "562 : Gregorian 2048-2049",
            "563 : Gregorian 2049-2050", "564 : Gregorian 2050-2051", "565 : Gregorian 2051-2052",
            "566 : Gregorian 2052-2053", "567 : Gregorian 2053-2054", "568 : Gregorian 2054-2055",
            "569 : Gregorian 2055-2056", "570 : Gregorian 2056-2057", "571 : Gregorian 2057-2058",
            "572 : Gregorian 2058-2059", "573 : Gregorian 2059-2060", "574 : Gregorian 2060-2061",
            "575 : Gregorian 2061-2062", "576 : Gregorian 2062-2063", "577 : Gregorian 2063-2064",
            "578 : Gregorian 2064-2065", "579 : Gregorian 2065-2066", "580 : Gregorian 2066-2067",
            "581 : Gregorian 2067-2068", "582 : Gregorian 2068-2069", "583 : Gregorian 2069-2070",
            "584 : Gregorian 2070-2071", "585 : Gregorian 2071-2072", "586 : Gregorian 2072-2073",
            "587 : Gregorian 2073-2074", "588 : Gregorian 2074-2075", "589 : Gregorian 2075-2076",
            "590 : Gregorian 2076-2077", "591 : Gregorian 2077-2078", "592 : Gregorian 2078-2079",
            "593 : Gregorian 2079-2080", "594 : Gregorian 2080-2081", "595 : Gregorian 2081-2082",
            "596 : Gregorian 2082-2083", "597 : Gregorian 2083-2084", "598 : Gregorian 2084-2085",
            "599 : Gregorian 2085-2086", "600 : Gregorian 2086-2087", "601 : Gregorian 2087-2088",
            "602 : Gregorian 2088-2089", "603 : Gregorian 2089-2090", "604 : Gregorian 2090-2091",
            "605 : Gregorian 2091-2092", "606 : Gregorian 2092-2093", "607 : Gregorian 2093-2094",
            "608 : Gregorian 2094-2095", "609 : Gregorian 2095-2096", "610 : Gregorian 2096-2097",
            "611 : Gregorian 2097-2098", "612 : Gregorian 2098-2099", "613 : Gregorian 2099-2100",
            "614 : Gregorian 2100-2101", "615 : Gregorian 2101-2102", "616 : Gregorian 2102-2103",
            "617 : Gregorian 2103-2104", "618 : Gregorian 2104-2105", "619 : Gregorian 2105-2106",
            "620 : Gregorian 2106-2107", "621 : Gregorian 2107-2108", "622 : Gregorian 2108-2109",
            "623 : Gregorian 2109-2110", "624 : Gregorian 2110-2111", "625 : Gregorian 2111-2112",
            "626 : Gregorian 2112-2113", "627 : Gregorian 2113-2114"};

    /**
     * Round double x downward/upward to nearest 0.5 (logical rounding)
     *
     * @param  x double
     * @return downward/upward rounded value
     */
    public static double roundToHalf(double x)
    {
        // The fraction comes from floor, so it lies in [0, 1) for negative x too: -1.3 has floor
        // -2 and fraction 0.7.
        double fracpart = x - Math.floor(x);

        // Only an exact .5 fraction returns x unchanged; any other fraction moves to a half point
        // in the same or the previous unit. Worked: 3.7 has fraction 0.7 and gives 3.5, 3.2 has
        // fraction 0.2 and gives 2.5, and 3.0 has fraction 0 and also gives 2.5.
        if (fracpart != 0.5) {
            double intpart = Math.floor(x);
            if (fracpart > 0.5)
                return intpart + 0.5;
            else
                return intpart - 0.5;
        }

        return x;
    }

    /**
     * Read the value of an input view
     *
     * @param view View
     * @param id int
     * @return Object
     */
    @SuppressLint("UseValueOf")
    public static final Object getViewValue(final View view, final int id)
    {
        // findViewById searches the given view and its descendants, so id may name the view itself
        // or any child of it.
        View view_ = view.findViewById(id);
        // resourceId is invalid or view with resourceId not found
        if (view_ == null) {
            return null;
        }

        // An EditText yields a String, a Spinner its selected item object (null when nothing is
        // selected) and a CheckBox a Boolean, so callers must cast by the kind of view they asked
        // for.
        if (view_ instanceof EditText) {
            return ((EditText) view_).getText().toString();

        } else if (view_ instanceof Spinner) {
            if (Integer.class.equals(Boolean.class)) {
                return new Integer(((Spinner) view_).getSelectedItemPosition());
            } else {
                return ((Spinner) view_).getSelectedItem();
            }

        } else if (view_ instanceof CheckBox) {
            // Instantiate Boolean class and initialize with CheckBox.isChecked()
            return new Boolean(((CheckBox) view_).isChecked());

        } else {
            // Type not found
            return null;
        }
    }

    /**
     * Add modulo 30
     *
     * @param iTithiIndex int
     * @param iPlus int
     * @return int
     */
     public static int addModulo30(int iTithiIndex, int iPlus) {
         // Only one wrap is applied, so the result stays in 0..29 only while the raw sum lies in
         // -30..59. Worked: 28 plus 5 is 33, minus 30 gives 3; 2 plus -5 is -3, plus 30 gives 27.
         iTithiIndex = iTithiIndex + iPlus;
         if (iTithiIndex >= 30) iTithiIndex = iTithiIndex - 30;
         if (iTithiIndex < 0) iTithiIndex = iTithiIndex + 30;
         return iTithiIndex;
     }
     /**
     * Check for Leap Month i.e. Adhika Masa
     *
     * @param date LocalDate
     * @return true for Adhika Masa, otherwise false
     */
    public static boolean isInAdhikaMasa(LocalDate date) {
        // Stays false unless the year loaded in Current.chandravarsha has an adhika masa and the
        // date passes both range checks; the answer always comes from that loaded year, whatever
        // year the date falls in.
        boolean isInAdhikasMasa = false;

        if (Current.chandravarsha.hasAdhikaMasa) {
            AstroDate astroDate = new AstroDate(date.getDayOfMonth(),
                                                date.getMonthValue(),
                                                date.getYear(),
                                                43200); // noon
            // One JD at the date's noon stands for the whole civil day in both comparisons below.
            double jd = AstroDate.jd(astroDate);
            int firstIndex = Current.chandravarsha.adhikaMasaIndex;
            // masaStartJd must have an entry at adhikaMasaNext + 1.
            int lastIndex = Current.chandravarsha.adhikaMasaNext + 1;
            // The masa start JDs give a coarse bound from masa adhikaMasaIndex to masa
            // adhikaMasaNext + 1, so only dates inside it pay for the two computeTithiStart calls.
            double[] masaStartJd = Current.chandravarsha.masaStarts;
            // Within the masa bounds, then between the tithi 16 points
            if (!(jd < masaStartJd[firstIndex]) && !(masaStartJd[lastIndex] < jd)) {
                // The adhika span runs from the tithi-16 start found for masa firstIndex + 1 to
                // the one found for masa lastIndex; the !(a < b) tests make both ends inclusive.
                double startJd = Current.chandravarsha.computeTithiStart(firstIndex + 1, 16);
                double endJd = Current.chandravarsha.computeTithiStart(lastIndex, 16);
                isInAdhikasMasa = !(jd < startJd) && !(endJd < jd);
            }
        }
        return isInAdhikasMasa;
    }

    /**
     * True if given date lies within range START_DATE to END_DATE
     *
     * @param scanDate to check
     * @param startDate start of classifier
     * @param endDate end of classifier
     * @return true for success
     */
    public static boolean isDateInRange(final LocalDate scanDate,
                                        final LocalDate startDate,
                                        final LocalDate endDate)
    {
        // Both bounds are inclusive and either may be null to leave that side open, so with both
        // null every date is in range. Worked: a scanDate of 10 May with startDate 10 May and
        // endDate null returns true.
        if (startDate != null && startDate.isAfter(scanDate)) {
            return false;
        }
        if (endDate != null && endDate.isBefore(scanDate)) {
            return false;
        }
        return true;
    }

    /**
     * Iterate to end of Tithi
     *
     * @param tithi_num int - 0...14, 15...29
     * @param jc double
     * @return JD of Tithi end
     */
    public static double iterateTithiEnd(int tithi_num, double jc) {
        // tithi_num goes through tithiIndexOffsets, so 0..14 become targets 15..29 and 15..29
        // become 0..14; a value outside 0..29 throws ArrayIndexOutOfBoundsException. Worked:
        // tithi_num 0 gives t 15, whose target mark 29.530588861 × 15 / 30 = 14.7652944305 days
        // lies half a synodic month after new Moon.
        int tithiIntAmanta = tithiIndexOffsets[tithi_num];
        if (tithiIntAmanta >= 30) {
            throw new AssertionError("iterate: tithiIntAmanta >= 30");
        }

        // b_step holds the last correction in days, and the loop ends once it is 1/86400 of a day
        // (one second) or less; jump_half_step lets the half-month jump happen only on the first
        // pass.
        double b_step = 0.0;
        boolean jump_half_step = false;
        double t = tithiIntAmanta; // 0, 1, 2, ..., 29

        double diffPhase0; // diffPhase will be in [0, 2*pi) radians

        // At most ten passes run, so when convergence is slow the estimate after the tenth
        // correction is returned.
        int iter = 0, MAX_ITERATION = 10;
        do {
            // jc is handled as a Julian Day: subtracting 2451545.0 (J2000.0) and dividing by 36525
            // gives Julian centuries, the time argument both position routines take.
            double T_UT = (jc - 2451545.0 )/36525;
            // Adding pi turns the Earth's heliocentric longitude into the Sun's geocentric
            // longitude, in radians like the Moon's.
            double msLong = SolarPosition.earthLongitude(T_UT) + Math.PI;
            MoonPosition moonPosition = new MoonPosition(T_UT);
            double mnLong = -1.0;
            try {
                mnLong = moonPosition.moonLongitude();
            } catch (AstroException e) {
                // moon longitude stays -1.0
            }

            // 2*pi - (sun - moon) is the Moon's elongation from the Sun plus a full turn; the
            // floor step reduces it into [0, 2*pi), where pi marks full Moon.
            diffPhase0 = 2 * Math.PI - (msLong - mnLong); // Phase 0 is new Moon
            diffPhase0 = diffPhase0 - Math.floor(diffPhase0 / (2 * Math.PI)) * (2 * Math.PI);
            if (diffPhase0 < 0) {
                diffPhase0 += 2 * Math.PI;
            }

            // The elongation is scaled to days of a mean synodic month of 29.530588861 days, so a
            // phase difference is used directly as a time difference in days; 14.7652944305 is
            // half that month.
            double tithi_mark =  diffPhase0/(2 * Math.PI) * 29.530588861;

            // For targets in the waxing half (t < 15), a first pass that lands in the waning half
            // jumps forward half a month, and later passes there step forward to the target.
            if (t < 15) {
                if (tithi_mark > 14.7652944305 && tithi_mark < 29.9 && !jump_half_step) {
                    b_step = 14.7652944305;
                    jc += b_step;

                } else if (tithi_mark > 14.7652944305 && tithi_mark < 29.9) {
                    // t 0 aims at a whole month, 29.530588861 days, so the step carries forward to
                    // the next new Moon instead of back to the last one; any other t aims at t/30
                    // of the month.
                    double target = t == 0 ? 29.530588861 :
                                             29.530588861 * t / 30;
                    b_step = target - tithi_mark;
                    jc += b_step;

                } else {
                    // In the waxing half jc moves back by mark minus target, which moves it
                    // forward when the mark is still short of the target. Worked: t 5 targets
                    // 4.9218 days, so a mark of 6.0 steps jc back 1.0782 days.
                    b_step = tithi_mark - 29.530588861 * t / 30;
                    jc -= b_step;
                }
                jump_half_step = true;
            }

            // Waning-half targets mirror this: a first pass in the waxing half jumps back half a
            // month, and later passes there step forward to the target.
            if (t >= 15) {
                if (tithi_mark > 0 && tithi_mark < 14.7652944305 && !jump_half_step) {
                    b_step = 14.7652944305;
                    jc -= b_step;

                } else if (tithi_mark > 0 && tithi_mark < 14.7652944305) {
                    // t 29 steps back by the whole mark instead, toward the preceding new Moon.
                    if (t == 29) {
                        b_step = tithi_mark;
                        jc -= b_step;
                    } else {
                        b_step = 29.530588861 * t / 30 - tithi_mark;
                        jc += b_step;
                    }

                } else {
                    // Past the half month the step is mark minus target. Worked: t 15 with a mark
                    // of 20.0 moves jc back 20.0 - 14.7652944305 = 5.2347 days.
                    b_step = tithi_mark - 29.530588861 * t / 30;
                    jc -= b_step;
                }
                jump_half_step = true;
            }
            iter++;

        } while (Math.abs(b_step) > 1.1574074074074073e-05 && iter < MAX_ITERATION);
        return jc;
    }

    /**
     * Return JD date as string
     *
     * @param title String
     * @param jc double
     * @return String
     */
    public static String printDateTime(String title, double jc) {
        // jdToDateParts yields UTC parts, so the text is a UTC date and time; %02.0f prints each
        // part as a whole number padded to two digits, and the year prints in full.
        double[] varr = CalendarUtils.jdToDateParts(jc);
        String datetime = String.format("%02.0f-%02.0f-%02.0f %02.0f:%02.0f:%02.0f",
                varr[0], varr[1], varr[2], varr[3], varr[4], varr[5]);
        System.out.println(title +" "+ datetime);
        return datetime;
    }

    /**
     * Read the description of a fast from the raw resources
     *
     * @param userRes Resources
     * @param index 1-based fast index
     * @return description text, empty if not found
     */
    public static String readFastDescription(Resources userRes, int index) {
        // The text stays empty on each early exit: no fast in the slot, no Resources, no matching
        // raw resource, or an error before the first read.
        String jsonstring = "";
        // index is 1-based, so 1 reads slot 0; it must lie between 1 and the array length, since
        // the slot is read before the null checks.
        EkadashiFast ekaF = Current.fastEkadashiArray_[index -1];
        if (ekaF == null || userRes == null) {
            return "";
        }
        int masa = ekaF.masaNumber;
        // The resource suffix is "11" when isKrishna is true and "26" otherwise.
        String dayStr = ekaF.isKrishna ? "11": "26";
        // This is the 1-based position of the first Adhika fast. For example, adhikaMasaIndex 4
        // gives 10: indexes 1 to 9 use "_<masaNumber>_<day>", 10 gives "_13_11", 11 gives "_13_26",
        // and 12 onward use masaNumber - 1.
        int adhikaFastPosition1 = (Current.chandravarsha.adhikaMasaIndex + 1) * 2;

        String resourceName = "";
        // Without an adhika masa each fast maps straight to _<masaNumber>_<day>.
        if (!Current.chandravarsha.hasAdhikaMasa){
            resourceName = "_"+ masa +"_"+ dayStr;

        } else if (Current.chandravarsha.hasAdhikaMasa) {
            if (index <= adhikaFastPosition1 - 1) {
                resourceName = "_"+ masa +"_"+ dayStr;
            } else if (index == adhikaFastPosition1){
                    resourceName = "_13_11";                    // 13th Adhika 11
            } else if (index == adhikaFastPosition1 + 1){
                    resourceName = "_13_26";                    // 13th Adhika 26
            } else if (index > adhikaFastPosition1) {
                    resourceName = "_"+ (masa - 1) +"_"+ dayStr;
            }
        }
        InputStream is = null;
        // An empty name, left when no branch matched, skips the lookup and returns the empty text.
        if (!resourceName.isEmpty()) {
            try {
                // getIdentifier looks the name up as a string among the raw resources of
                // Current.packageName and returns 0 when nothing matches, so a missing description
                // gives an empty result, not an exception.
                int resourceID = userRes.getIdentifier( resourceName , "raw", Current.packageName);
                if (resourceID != 0) {
                    is = userRes.openRawResource(resourceID);
                    if (is != null) {
                        // available() is only an estimate: 0 for an empty resource, and a read can
                        // fill less than the buffer, so only the bytes read are appended.
                        byte[] buffer = new byte[Math.max(is.available(), 1)];
                        int count;
                        while ((count = is.read(buffer)) != -1) {
                            jsonstring += new String(buffer, 0, count);
                        }
                    }
                }
            } catch (IOException e) {
                // A failed read is logged, and whatever text was read before the failure is still
                // returned.
                Log.e("Utils", e.getMessage());

            } finally {
                // Once opened, the stream is closed on every path; a failure while closing is only
                // logged.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e("Utils", e.getMessage());
                    }
                }
            }
        }
        return jsonstring;
    }

    /**
     * Round Gaurabda numbers
     *
     * @param toBeTruncated to round
     * @return rounded to 3 decimals
     */
    public static double roundToThreeDecimals(double toBeTruncated)
    {
        // BigDecimal.valueOf works from the double's shortest decimal string, so HALF_UP acts on
        // the digits as printed: 1.2345 becomes 1.235 and 2.0004 becomes 2.0.
        BigDecimal bd = BigDecimal.valueOf(toBeTruncated);
        bd = bd.setScale(3, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Get preference setting
     *
     * @param context
     * @return context with the language preference applied
     */
    @SuppressWarnings("deprecation")
    public static Context applyUiLanguage(Context context) {
        // The stored ui_lang wins; an empty value, which is also the default when nothing was
        // saved, falls back to the device locale's language code.
        SharedPreferences uiPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String lang = uiPrefs.getString("ui_lang", "");
        String language = Locale.getDefault().getLanguage().toString();

        boolean isLangNotSaved = lang.isEmpty();
        if (isLangNotSaved) {
            lang = language; // device language
        }
        // Any code outside the twelve supported ones becomes en, whether it came from the device
        // or from the saved setting.
        if (!lang.equals("en") &&
            !lang.equals("bn") &&
            !lang.equals("hi") &&
            !lang.equals("uk") &&
            !lang.equals("pt") &&
            !lang.equals("es") &&
            !lang.equals("it") &&
            !lang.equals("fr") &&
            !lang.equals("de") &&
            !lang.equals("nl") &&
            !lang.equals("ru") &&
            !lang.equals("hu") ){
            lang = "en"; // not supported language - default to English
        }
        // Only an empty setting is written back, so a saved but unsupported value stays stored
        // while English is applied for this call.
        if (isLangNotSaved) {
            // save default
            android.content.SharedPreferences.Editor editor = uiPrefs.edit();
            editor.putString("ui_lang", lang);
            editor.apply();
        }
        // Current.language is set to the final code before the locale change, so it matches the
        // context returned.
        Current.language = lang;
        return updateLocale(context, lang);
    }

    /**
     * Notification build logic
     *
     * Set the alarm that triggers the daily notification
     *
     * @param ctx The context to use
     * @param hour to trigger
     * @param minute to trigger
     */
    public static void scheduleDailyAlarm(final Context ctx, final int hour, final int minute) {
        // Fields are set on today's date in the default time zone. Only the pair -1, -1 selects
        // the default 01:10; any other pair, a single -1 included, goes to the calendar as given.
        Calendar calendar = Calendar.getInstance();
        if (hour == -1 && minute == -1 ) {
            calendar.set(Calendar.HOUR_OF_DAY, 1);  // default time
            calendar.set(Calendar.MINUTE, 10);      // default time
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
        }
        // Seconds and milliseconds are zeroed so the trigger falls exactly on the minute and the
        // comparison with now ignores the current seconds.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Start tomorrow if set in the past
        Calendar curr = Calendar.getInstance();
        // A time equal to now is not before it and stays today, while an earlier time moves to
        // tomorrow. Worked: at 09:30 a request for 09:00 is scheduled for 09:00 tomorrow.
        if (calendar.before(curr)) {
            calendar.add(Calendar.DATE, 1);
        }
        Current.notifications_calendar_enable = true;
        // Set alarm
        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        // Request code 0, the AlarmReceiver intent and these flags give the same PendingIntent
        // identity that cancelDailyAlarm builds, which is what lets it find and cancel the alarm
        // set here.
        PendingIntent pi = PendingIntent.getBroadcast(
                ctx,
                0,
                new Intent(ctx, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Cancelling first drops any earlier alarm for this PendingIntent, so repeated calls leave
        // a single pending alarm.
        am.cancel(pi);
        // setAndAllowWhileIdle schedules one inexact wake-up alarm that may fire in Doze; it does
        // not repeat by itself.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
    }

    /**
     * Set system Locale - language resources
     *
     * @param context Context
     * @param language String
     * @return Context
     */
    @SuppressWarnings("deprecation")
    public static Context updateLocale(Context context, String language){
        // The assignment inside setDefault updates Current.locale and the default Locale in one
        // step; Locale(language) takes a bare language code such as bn.
        Locale.setDefault(Current.locale = new Locale(language));

        // The deprecated locale field and updateConfiguration change the existing Resources in
        // place, so lookups through the passed context also follow the new language.
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = Current.locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        // createConfigurationContext returns a new context built from the same configuration;
        // callers must use the returned context, because the one passed in is not replaced.
        configuration.setLocale(Current.locale);
        context = context.createConfigurationContext(configuration);
        return context;
    }

    /**
     * User-interface utility
     *
     * Create a bitmap containing the given text in white.
     *
     * @param text to draw
     * @return bitmap containing text
     */
    public static Bitmap renderTextBitmap(String text) {
        // Text is drawn at 40 pixels in white on a transparent ARGB_8888 bitmap that is sized to
        // the text's bounds.
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(40);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.LEFT);
        // ascent is negative above the baseline, so its negation puts the baseline just low enough
        // for the tallest glyphs, and the height adds the descent below it. Worked: an ascent of
        // -37 and a descent of 10 give baseline 37 and height 47.
        float baseline = -textPaint.ascent();
        int width = (int) (textPaint.measureText(text) + 0.0f);
        int height = (int) (baseline + textPaint.descent() + 0.0f);
        // An empty string measures 0 wide, and createBitmap rejects a zero width with
        // IllegalArgumentException.
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, textPaint);

        return image;
    }

    /**
     * Cancel the daily notification alarm
     *
     * @param ctx Context
     */
    public static void cancelDailyAlarm(final Context ctx) {
        // The flag is cleared first, so Current reports notifications as off even when the alarm
        // service is unavailable.
        Current.notifications_calendar_enable = false;

        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);

        // Request code, intent component and flags must match the PendingIntent built in
        // scheduleDailyAlarm, or the alarm set there would not be found.
        PendingIntent pi = PendingIntent.getBroadcast(
                ctx,
                0,
                new Intent(ctx, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if(am != null && pi != null) {
            // Both the alarm and the PendingIntent itself are cancelled, so the token is no longer
            // valid for any other holder.
            am.cancel(pi);
            pi.cancel();
        }
    }

    /**
     * Input:   The Gregorian Year number in common/civil era.
     *
     * @param year int
     * @return JD of Gaura Purnima, the full moon which starts the first lunar month.
     */
    public static double getGauraPurnimaJd(int year) {
        // Years up to 2114 are read from the table at index year - 1894; a year before 1894 gives
        // a negative index and throws. Worked: 2024 reads index 130.
        int lYdiff = year - 1894;
        final int kYearArraysIndex = 220; // last index of the precomputed table (2114)

        if (lYdiff <= kYearArraysIndex) {
            return lunarMonthStartJulianDays[lYdiff];
        }
        // Later years start from 15 March at 0 h and search for the full Moon, since tithi_num 0
        // maps to target 15, half a synodic month after new Moon.
        AstroDate date = new AstroDate(15, 3, year, 0);
        double rawJd = AstroDate.jd(date);
        double fullmoondate = iterateTithiEnd(0, rawJd);

        // Check for two full moons
        if ((rawJd - fullmoondate) > 15) {
            // When that full Moon lies more than 15 days before 15 March, a second search starts
            // 44.2958832915 days (1.5 mean synodic months) later, and the result nearer to 15
            // March is kept. Worked: one 20 days before and one 9 days after keep the later one.
            double nextfullmoon = iterateTithiEnd(0, 44.2958832915 + fullmoondate);
            if ((rawJd - fullmoondate) > (nextfullmoon - rawJd))
                fullmoondate = nextfullmoon; // next full Moon
        }

        return fullmoondate;
    }

    /**
     * Preference settings: location
     *
     * @param latitude String
     * @return boolean
     */
    public static boolean isValidLatitude(String latitude) {
        // Any string parseDouble accepts counts, including a sign, an exponent or surrounding
        // whitespace. NaN parses but fails both comparisons, so it returns false, while a null
        // string throws NullPointerException, which is not caught here.
        double lat = 0;
        try {
            lat = Double.parseDouble(latitude);
        } catch (NumberFormatException e) {
            System.out.println("Error parsing latitude: " + e);
            return false;
        }
        // Bounds are inclusive: -90 and 90 pass, and 90.0001 does not.
        return (-90 <= lat && lat <= 90);
    }

    /**
     * Preference settings: location
     *
     * @param Longitude String
     * @return boolean
     */
    public static boolean isValidLongitude(String Longitude) {
        // Parsing follows isValidLatitude, and the range is inclusive, so both -180 and 180 pass.
        double longitude = 0;
        try {
            longitude = Double.parseDouble(Longitude);
        } catch (NumberFormatException e) {
            System.out.println("Error parsing longitude: " + e);
            return false;
        }
        return (-180 <= longitude && longitude <= 180);
    }

    /**
     * Preference settings: time zone
     *
     * @param timeZone String
     * @return boolean
     */
    public static boolean isValidTimezone(String timeZone) {
        // The value may be fractional: 5.5 passes, while 13 or -12.5 fail the inclusive -12 to 12
        // range.
        double TimeZone = 0;
        try {
            TimeZone = Double.parseDouble(timeZone);
        } catch (NumberFormatException e) {
            System.out.println("Error parsing timezone: " + e);
            return false;
        }
        return (-12 <= TimeZone && TimeZone <= 12);
    }

    /**
     * Notification build logic
     *
     * @param context
     * @param key channel name
     */
    public static void createNotificationChannel(final Context context, String key) {
        // The channel id is fixed and key only sets the visible name; when a channel with this id
        // already exists, the system keeps its light, vibration and badge settings, so those here
        // take effect only when it is first created.
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        String CHANNEL_ONE_ID = "my_channel_01";
        String CHANNEL_ONE_NAME = key;
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        final NotificationChannel channel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, importance);
        channel.setLightColor(context.getResources().getColor(R.color.ekadashi, context.getTheme()));
        channel.canShowBadge();
        channel.setShowBadge(true);
        channel.enableVibration(true);
        channel.enableLights(true);
        // setAllowBubbles exists only from Android 10 (API 29), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            channel.setAllowBubbles(true);
        }
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Delete a file or a directory with its contents
     *
     * @param dir File
     * @return true if deletion succeeded, false otherwise.
     */
    public static boolean deleteRecursively(File dir) {
        // Deletion is depth first: children go before their directory, since File.delete removes
        // only empty directories. The walk stops at the first failure and leaves the rest in
        // place; a plain file or a missing path goes straight to delete.
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                // The recursive call
                boolean success = deleteRecursively(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete(); // true if deletion succeeded, false otherwise
    }

/**
 * First day on or after 1 Nov whose day number mod 7 is 6
 *
 * @param year int
 * @return JD in Nov
 */
public static double findJdNovSunday(int year) {
      // JULIAN_DAY numbers the civil date, and remainder 6 modulo 7 is a Sunday: 1 Jan 2000 is day
      // 2451545, a Saturday, with remainder 5. The loop moves forward at most six days from 1
      // November.
      long jdl; // NOV
      for (jdl = LocalDate.of(year, 11, 1).getLong(JulianFields.JULIAN_DAY); (jdl%7 != 6); jdl++);
      // The day number equals the JD at that date's noon, so subtracting 10/24 gives 02:00 UT of
      // the day found.
      return jdl * 1.0 - 0.41666666666666663;
}

/**
 * First day on or after 1 Apr whose day number mod 7 is 6
 *
 * @param year int
 * @return JD in April
 */
public static double findJdAprSunday(int year) {
       // Same forward search from 1 April, giving 02:00 UT of the first Sunday on or after that
       // day.
       long jdl; // APR
       for (jdl = LocalDate.of(year, 4, 1).getLong(JulianFields.JULIAN_DAY); (jdl%7 != 6); jdl++);
       return jdl * 1.0 - 0.41666666666666663;
}

/**
 * Last day on or before 31 Oct whose day number mod 7 is 6
 *
 * @param year int
 * @return JD in Oct
 */
public static double findJdOctLastSunday(int year) {
       // Scans backward from 31 October, so it finds the last Sunday of that month; subtracting
       // 11/24 instead of 10/24 gives 01:00 UT.
       long jdl; // OCT
       for (jdl = LocalDate.of(year, 10, 31).getLong(JulianFields.JULIAN_DAY); (jdl%7 != 6); jdl--);
       return jdl * 1.0 - 0.4583333333333333;
}

/**
 * Second day on or after 1 Mar whose day number mod 7 is 6
 *
 * @param year int
 * @return JD in Mar
 */
public static double findJdMarSecondSunday(int year) {
       // The first loop stops at the first Sunday on or after 1 March.
       long jdl; // MAR
       for (jdl = LocalDate.of(year, 3, 1).getLong(JulianFields.JULIAN_DAY); (jdl%7 != 6); jdl++);

       // The do-while always moves at least one day, so it runs exactly seven more days, to the
       // second Sunday. Worked: if 1 March is a Sunday, the result is 8 March at 02:00 UT.
       do {
           jdl++;
       } while ((jdl%7 != 6));

       return jdl * 1.0 - 0.41666666666666663;
}

/**
 * First day on or after 1 Oct whose day number mod 7 is 6
 *
 * @param year int
 * @return JD in Oct
 */
public static double findJdOctSunday(int year) {
       // First Sunday on or after 1 October, returned at 02:00 UT.
       long jdl; // OCT
       for (jdl = LocalDate.of(year, 10, 1).getLong(JulianFields.JULIAN_DAY); (jdl%7 != 6); jdl++);
       return jdl * 1.0 - 0.41666666666666663;
}

/**
 * Last day on or before 31 Mar whose day number mod 7 is 6
 *
 * @param year int
 * @return JD in last week of Mar
 */
public static double findJdMarLastSunday(int year) {
       // Last Sunday of March, found backward from the 31st and returned at 01:00 UT like
       // findJdOctLastSunday.
       long jdl; // MAR
       for (jdl = LocalDate.of(year, 3, 31).getLong(JulianFields.JULIAN_DAY); (jdl%7 != 6); jdl--);
       return jdl * 1.0 - 0.4583333333333333;
}

/**
 * Init Tithi array with current localized names and presidingdeity
 * @param userRes
 */
public static void loadLocalizedNames(Resources userRes) {
    // tithiMasaArray_ is rebuilt with the plain digits 0 to 29 as strings, not with localized
    // names.
    Current.tithiMasaArray_ = new String[30];
    for (int i = 0; i < 30; i++) {
        Current.tithiMasaArray_[i] = String.valueOf(i);
    }
	// Current.chandravarsha must be loaded first: masaCount sizes each array here, and each
	// localized resource array must hold at least that many masa names, or twice as many ekadashi
	// names.
	int masacount = Current.chandravarsha.masaCount;
    Current.nameMasaArray_ = new String[masacount];
    Current.namePresidingDeityMasaArray_ = new String[masacount];
    String[] masaArr = userRes.getStringArray(R.array.masa_name_array);
    String[] masaPresArr = userRes.getStringArray(R.array.masa_presiding_deity_array);
    for (int i = 0; i < masacount; i++) {
        Current.nameMasaArray_[i] = masaArr[i];
        Current.namePresidingDeityMasaArray_[i] = masaPresArr[i];
    }
	
	// Translatable ekadashi names
	int ekadashis = Current.chandravarsha.masaCount*2; // use localized list
	Current.nameEkadashiArray_ = new String[ekadashis];
	String[] ekadashiArr = userRes.getStringArray(R.array.ekadashi_name_array);
	for (int i = 0; i < ekadashis; i++) {
		Current.nameEkadashiArray_[i] = ekadashiArr[i];
	}
    // The resource arrays keep the adhika entries at fixed positions (masa 12, ekadashis 24 and
    // 25), so with an adhika masa they must reach those indexes, and those entries are moved to
    // follow the month at adhikaMasaIndex.
    if (Current.chandravarsha.hasAdhikaMasa) { // to match Current.chandravarsha.masaCount

        String[] modEkadashiArr = new String[ekadashis];
		int cp = 0;
		// Ekadashi slots 0 through adhikaMasaIndex * 2 are copied, then the adhika pair, then the
		// rest shifted by two. Worked: adhikaMasaIndex 4 copies slots 0 to 8, puts entries 24 and
		// 25 in slots 9 and 10, and fills slots 11 onward from entries 9 onward.
		for (cp = 0; cp <= (Current.chandravarsha.adhikaMasaIndex*2); cp++)
            modEkadashiArr[cp] = Current.nameEkadashiArray_[cp];

        // Insert the two Adhika Masa ekadashis
        modEkadashiArr[cp++] = Current.nameEkadashiArray_[24]; // ADHIKA MASA I
        modEkadashiArr[cp++] = Current.nameEkadashiArray_[25]; // ADHIKA MASA II
        for (; cp < ekadashis; cp++)
            modEkadashiArr[cp] = Current.nameEkadashiArray_[cp-2];

        Current.nameEkadashiArray_ = modEkadashiArr;

        String[] modMasaArr = new String[masacount];
        String[] modPresDeityArr = new String[masacount];

        // Masa names move with a step of one: slots 0 through adhikaMasaIndex are copied, the next
        // slot takes entry 12, and each later slot takes its left neighbour. Worked:
        // adhikaMasaIndex 4 puts entry 12 in slot 5 and entries 5 to 11 in slots 6 to 12.
        for (cp = 0; cp <= Current.chandravarsha.adhikaMasaIndex; cp++) {
            modMasaArr[cp] = Current.nameMasaArray_[cp];
            modPresDeityArr[cp] = Current.namePresidingDeityMasaArray_[cp];
        }
        // Adhika Masa is inserted after adhikaMasaIndex
        modMasaArr[cp] = Current.nameMasaArray_[12];
        modPresDeityArr[cp++] = Current.namePresidingDeityMasaArray_[12];
        for (; cp < masacount; cp++) {
            modMasaArr[cp] = Current.nameMasaArray_[cp-1];
            modPresDeityArr[cp] = Current.namePresidingDeityMasaArray_[cp-1];
        }
        Current.nameMasaArray_ = modMasaArr;
        Current.namePresidingDeityMasaArray_ = modPresDeityArr;
    }
    // fastEkadashiArray_ is replaced by an array of nulls, one slot per ekadashi name, so each
    // earlier fast is dropped and readFastDescription returns empty text until the slots are
    // filled again.
    Current.fastEkadashiArray_ = new EkadashiFast[ekadashis];
    java.util.Arrays.fill(Current.fastEkadashiArray_, null);
}

    /*
     * Provides the current time as an AstroDate - returns the current local date and time
     * @return AstroDate
     */
    public static AstroDate getCurrentAstroDate() {
        // Uses the device's default zone, so the AstroDate holds local wall-clock time, not UTC,
        // truncated to whole seconds.
        LocalDateTime now = LocalDateTime.now(Clock.systemDefaultZone());
        return new AstroDate(now.getDayOfMonth(), now.getMonthValue(), now.getYear(),
                             now.getHour(), now.getMinute(), now.getSecond());
    }

    /**
     * User interface and notification service
     *
     * @params span int
     * @params res Resource
     * @return message String
     */
    public static String getNotificationMessage(final int span, final Resources res) {
        // The localized prefix is added only for positive spans; spans 0, -1 and -2 each map to
        // one fixed string without it.
        String localizedDictNext = res.getString(R.string.dict_next_) + " - ";

        switch(span) {
        case 0: return res.getString(R.string.message_notification_0daysII);
        case 1: return localizedDictNext + res.getString(R.string.message_notification_1dayII,
                                                  Integer.toString(span));
        case 2:
        case 3:
        case 4: return localizedDictNext + res.getString(R.string.message_notification_234daysII,
                                                  Integer.toString(span));

        case -2: return res.getString(R.string.message_notification_paranaII);
        case -1: return res.getString(R.string.message_notification_fastII);
        // Other values fall through here: spans of 5 or more use the many-days string with the
        // span itself, and spans below -2 pass -(span + 1). Worked: span -3 passes 2 and span -6
        // passes 5.
        default:
        if(span > 0){ return localizedDictNext + res.getString(R.string.message_notification_5daysII,
                                                        Integer.toString(span));
        } else        return res.getString(R.string.message_notification_beforedaysII,
                                                Integer.toString((span + 1) * -1));
        }
    }

/**
 * Load a drawable with the given theme.
 *
 * @param res Resources
 * @param id drawable resource id
 * @param theme Resources.Theme
 * @return Drawable
 */
public static Drawable loadDrawable(Resources res, int id,
                                    Resources.Theme theme) {
  // ResourcesCompat chooses the theme-aware loader for each Android version and throws
  // Resources.NotFoundException for an unknown id.
  return ResourcesCompat.getDrawable(res, id, theme);
}

/**
 * Convert Julian Day number to date and time in UTC
 * Note: Julian Day Number is like using noon to noon for a day,
 *       therefore midnight dates have number ended with .5
 * Seconds are rounded to whole seconds.
 *
 * @param day_number double - Julian Date with frac
 * @return double[] year, month, day, hour, minute, second
 */
public static double[] jdToDateParts(double day_number)
{
  // zone is 0, so the shift below leaves the JD unchanged and every part comes out in UTC.
  double[] varr = new double[6];
  double zone = 0;
  day_number = day_number + zone/24.0;
  // A JD day starts at noon, so adding 0.5 before flooring gives the integer day number of the
  // civil date; the 1.0E-8 keeps a value just below midnight from flooring into the previous day.
  double jdn = Math.floor(day_number + 0.5 + 1.0E-8);
  // fraction is the share of the civil day since midnight; the 0.000001 nudge, about 0.09 s,
  // likewise keeps rounding error from pushing an exact midnight back a day.
  double day_frac = day_number + 0.500001;
  double fraction = day_frac - Math.floor(day_frac);

  final double g_like_J = 2299161.0; // 15 Oct 1582 CE
  double adjust;
  // Day numbers before 2299161 use the Julian calendar reckoning; later ones add the Gregorian
  // century correction alpha and use 1525, which carries an extra 1 in place of 1524.
  if (jdn < g_like_J)         // calendar reckoning dates
      adjust = 1524.0;
  else
    {
      double alpha = Math.floor((jdn - 1867216.25) / 36524.25);
      jdn = jdn + alpha - Math.floor(alpha/4);
      adjust = 1525.0;
    }
  // Worked for JD 2451545.0: day number 2451545, alpha 15, so jdn 2451557 and B 2453082; then C
  // 6715, D 2452653 and E 14 give day 1, month 1 and year 2000.
  double B = jdn + adjust;
  double C = Math.floor((B-122.1)/365.25);
  double D = Math.floor(365.25 * C);
  double E = Math.floor((B-D)/30.6001);

  varr[2] = fraction + Math.round(B - D - Math.floor(30.6001 * E )); // day
  // An E of 14 or 15 means January or February: month subtracts 12, and the year is C - 4715 for
  // those two months and C - 4716 for March to December.
  varr[1] = Math.round(E - 1 - Math.floor(E/14) * 12);            // month
  varr[0] = Math.round(C - 4715  - Math.floor((varr[1] + 7.0)/10.0)); // year

  int decplaces = 0;
  double[] tvarr = new double[3];

  // The day of month carries the time as its fraction, which is split into hours, minutes and
  // seconds; decplaces 0 rounds the seconds to whole numbers.
  double dfraction = varr[2] - Math.floor(varr[2]);
  double dconv = 1.0/Math.pow(10.0, decplaces);
  double fman = Math.abs(dfraction);
  // temp adds half a second before hours and minutes are truncated, and the -0.5 before rounding
  // takes it back out, so the seconds are rounded once. Worked for fraction 0.500001: 12 h, 0 min
  // and 0.586 s before the shift, giving 12:00:00.
  double temp = (dconv * 0.5)/(60.0 * 60 * 24);
  fman = fman + temp;
  fman = 24 * fman;
  double hours = (int) fman;       // hr
  fman = 60 * (fman - hours);      // convert fr day to min
  tvarr[1] = (int) fman;           // min
  fman = 60 * (fman -  tvarr[1]); // convert fr day to sec
  tvarr[2] = Math.round((fman - dconv * 0.5)/dconv); //
  tvarr[2] = dconv * tvarr[2];
  tvarr[0] = Math.signum(dfraction) * hours;

  // The day of month is floored only after its fraction has become the time parts copied into
  // slots 3 to 5.
  varr[2] = Math.floor(varr[2]);  // int day of month
  System.arraycopy(tvarr, 0, varr, 3, 3);

  return varr;
}

/**
 * Return Gregorian date class
 *
 * @param myJD double
 * @return GregorianCalendar
 */
public static GregorianCalendar jdToGregorianCalendar(double myJD) {

    // Fields are set on a UTC calendar so they match the UTC parts; seconds are forced to 0, and
    // MILLISECOND, never set, keeps its value from the moment the calendar was created.
    double[] tmpdate = CalendarUtils.jdToDateParts(myJD);
    GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    gc.set(Calendar.DATE, (int)(tmpdate[2]));
    // The month part is 1-based and Calendar months are 0-based, hence the -1.
    gc.set(Calendar.MONTH, (int)(tmpdate[1] -1));
    gc.set(Calendar.YEAR, (int) (tmpdate[0]));
    gc.set(Calendar.HOUR_OF_DAY, (int) (tmpdate[3]));
    gc.set(Calendar.MINUTE, (int) (tmpdate[4]));
    gc.set(Calendar.SECOND, 0);

    return gc;
}

/**
 * Converts a Gregorian Calendar instance to a Local Date
 *
 * @param myGC Calendar
 * @return LocalDate
 */
public static LocalDate calendarToLocalDate(Calendar myGC) {
	// Calendar.MONTH is 0-based and LocalDate months are 1-based; fields are read in the
	// calendar's own time zone, so a UTC calendar yields the UTC date.
	return LocalDate.of(myGC.get(Calendar.YEAR),
                        myGC.get(Calendar.MONTH) + 1, // MONTH
                        myGC.get(Calendar.DATE)); // DATE pattern
}

/**
 * Converts Julian Day (UTC) to a Local Date
 *
 * @param myJD double Julian Day (UTC)
 * @return localDate
 */
public static LocalDate jdToLocalDate(double myJD) {
	// The UTC date is taken and the time parts dropped, so a JD just after UTC midnight gives the
	// next day even where local clocks still show the evening before.
	double[] calendarDate = CalendarUtils.jdToDateParts(myJD);
	return LocalDate.of((int)calendarDate[0], (int)calendarDate[1], (int)calendarDate[2]);
}

/**
 * Adjust the masa when the tithi index wraps between 29 and 0.
 *
 * @param masa int
 * @param tithi int
 * @param nextTithi int
 * @return adjusted masa
 */
public static int adjustTithiMasa(int masa, int tithi, int nextTithi) {
	// A step from 29 to 0 crosses into the next masa, and 0 to 29 back into the previous one. Any
	// other pair keeps masa as it is.
	if ((tithi == 29) && (nextTithi == 0))
		return masa +1;
		else if ((tithi == 0) && (nextTithi == 29))
			return masa -1;
       else
    	   return masa;
}   
/**
 * Get Masa's belonging to a date range (startDate, endDate)
 *
 * @param isPurnima on/off
 * @param startDate LocalDate
 * @param endDate LocalDate
 * @return Masa's in range as a Set
 */
public static HashSet getMonthsInRange(boolean isPurnima, LocalDate startDate, LocalDate endDate) {
    // The array is chosen by isPurnima; when Current has not built it, the method returns null
    // rather than an empty set, so callers must check.
    SolarDay[] sdlDayArray = (isPurnima ? Current.solarDayPurnimaArray_ :
                                          Current.solarDayAmavasyaArray_);

    if (sdlDayArray == null) {
        return null;
    }
	HashSet<Integer> monthHash =  new HashSet <>();
		
	int iMasaCount = Current.chandravarsha.masaCount; // chandravarsha.masaCount
	
    // Each index below masaCount is tested, so the chosen array needs at least that many slots;
    // null slots are skipped, and a masa counts when the UTC date of its longSunriseJd falls
    // within the inclusive range.
    for(int im = 0; im < iMasaCount; im++){
        SolarDay sd = sdlDayArray[im];
        if (null == sd) {
            continue;
        }
        double myJD = sd.longSunriseJd();
        LocalDate myDate = CalendarUtils.jdToLocalDate(myJD);
        if (CalendarUtils.isDateInRange(myDate, startDate, endDate)) {
        	// Masa numbers are stored 1-based: index 0 adds 1.
        	monthHash.add(im + 1);
        }
    }
    
    return monthHash;
}

    /**
     * Utility
     *
     * @param ctx to use
     * @return the preference setting
     */
    public static String getPrimeLocation(Context ctx) {
        // The stored index defaults to 1 and selects an entry of the localized option array; an
        // index outside that array throws ArrayIndexOutOfBoundsException.
        SharedPreferences prefs;
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Integer primery = prefs.getInt("prime_location_index", 1);
        return ctx.getResources().getStringArray(R.array.pref_prime_location_opts_arr)[primery];
    }

    /**
     *
     * @param myJD double
     * @param myLocation Coordinates
     * @return ArcBounds
     */
    public static ArcBounds computeMoonData(double myJD, Coordinates myLocation) {
        // Arc kind 1 goes with a SolarPosition built for SolarPosition.MOON; the same JD and
        // location go to both the calculator and the position object.
        int moonArc = 1;
        return ArcCalculator.computeArc(moonArc, myJD, myLocation, new SolarPosition(SolarPosition.MOON, myJD, myLocation));
    }

    /**
     *
     * @param myJD double
     * @param myLocation Coordinates
     * @return ArcBounds
     */
    public static ArcBounds computeSunData(double myJD, Coordinates myLocation) {
        // Same call as computeMoonData, with arc kind 0 and a SolarPosition whose body argument is
        // the literal 0.
        int sunArc = 0;
        return ArcCalculator.computeArc(sunArc, myJD, myLocation, new SolarPosition(0, myJD, myLocation));
    }

    /**
     * Returns Tithi number. Name must be Sanskrit to Roman transliteration.
     *
     * @param name to translate
     * @return short
     */
    public static short tithiNameToNumber(String name) {
      // Matching is exact and case-sensitive against these spellings; any other string, Purnima,
      // Amavasya and other transliterations included, returns 15, and a null name throws
      // NullPointerException.
      if(name.equals("Pratipat"))        return  1;
      else if(name.equals("Dvitiya"))    return  2;
      else if(name.equals("Tritiya"))    return  3;
      else if(name.equals("Caturthi"))   return  4;
      else if(name.equals("Pancami"))    return  5;
      else if(name.equals("Sasti"))      return  6;
      else if(name.equals("Saptami"))    return  7;
      else if(name.equals("Astami"))     return  8;
      else if(name.equals("Navami"))     return  9;
      else if(name.equals("Dasami"))     return 10;
      else if(name.equals("Ekadasi"))    return 11;
      else if(name.equals("Dvadasi"))    return 12;
      else if(name.equals("Trayodasi"))  return 13;
      else if(name.equals("Caturdasi"))  return 14;
      else                               return 15;
    }

} // class CalendarUtils
