/*
 * Detects one country code in a free-form server name and builds display names from that result.
 * detect checks flag emoji first, and they decide the result on their own. Without flags, it
 * collects bracketed or leading two-letter codes and whole-word country, city and short-form
 * names, and succeeds only when exactly one country remains. route recognises two flags joined by
 * an arrow and resolves each flag through detect. displayName prefers a route, then the name text
 * with flags stripped, then the Russian country name. All lookups read the NAMES and ALIASES
 * tables, which the static block fills once during class initialization.
 */
package com.ixdaza.app;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CountryFlags {
  /**
   * A parsed route between two countries; the label joins their display names with an arrow, so
   * from "ru" and to "de" give "Россия → Германия". In this class route is the only caller, and it
   * passes codes detect has accepted, so both lookups find a name.
   */
  public static final class Route {
    public final String from, to, title, label;

    Route(String f, String t, String title) {
      from = f;
      to = t;
      this.title = title;
      label = NAMES.get(f) + " → " + NAMES.get(t);
    }
  }

  /**
   * One whole-word alias match in the padded, normalized text: start is the index of the alias's
   * first character and end is exclusive, so detect can tell when one match lies inside a longer
   * one.
   */
  private static final class Hit {
    final String code;
    final int start, end;

    Hit(String c, int s, int e) {
      code = c;
      start = s;
      end = e;
    }
  }

  /**
   * A country code paired with one of its names already passed through normalize, so it can be
   * compared directly with normalized input.
   */
  private static final class Alias {
    final String code, text;

    Alias(String c, String t) {
      code = c;
      text = t;
    }
  }

  /**
   * Lowercase code to Russian display name, in static-block order; its keys are the only codes
   * detect, route and countryName accept. These fields must stay above the static block, because
   * static initializers run in textual order and add would otherwise find them null.
   */
  private static final Map<String, String> NAMES = new LinkedHashMap<>();
  /**
   * Every normalized alias of every country in one flat list; detect scans all of it on each call
   * that gets past the flag and code checks.
   */
  private static final List<Alias> ALIASES = new ArrayList<>();
  /**
   * Uppercase codes that a leading prefix yields only when they are the whole trimmed input: "IT
   * Support" gives nothing from the prefix, while "IT" alone gives "it".
   */
  private static final Set<String> AMBIGUOUS =
      new HashSet<>(
          Arrays.asList(
              "AD AM AS AT BE BY DO ID IN IS IT ME MY NO SO TO".split(" ")));
  /**
   * One flag emoji, that is, two regional indicator symbols; each lies outside the Basic
   * Multilingual Plane and takes two UTF-16 chars.
   */
  private static final Pattern FLAGS =
      Pattern.compile("[\\x{1F1E6}-\\x{1F1FF}]{2}");
  /**
   * A two-letter code in square brackets or parentheses, in either case and with spaces allowed
   * inside, such as "( de )" or "[DE]"; group 1 holds the bracketed form and group 2 the
   * parenthesised one.
   */
  private static final Pattern MARKERS =
      Pattern.compile("\\[\\s*([A-Za-z]{2})\\s*\\]|\\(\\s*([A-Za-z]{2})\\s*\\)");
  /**
   * Two uppercase letters at the start, after optional spaces, followed by end of input or one of
   * space, '|', ':', '/', '_' or '-'; the lookahead keeps "DEV" or "DE1" from counting as "DE".
   */
  private static final Pattern PREFIX =
      Pattern.compile("^\\s*([A-Z]{2})(?=$|[\\s|:/_-])");
  /**
   * Links with the listed schemes, up to the next whitespace; detect removes them before name
   * matching so words inside them cannot count as country names.
   */
  private static final Pattern URLS =
      Pattern.compile("\\b(?:https?|vless|vmess|trojan|ss)://[^\\s]+", Pattern.CASE_INSENSITIVE);
  /**
   * Dotted host names with an optional port and path, such as "paris.example.com:443/x"; detect
   * removes them after URLS, so a host word like "paris" is not read as a city alias.
   */
  private static final Pattern HOSTS =
      Pattern.compile("(?:[\\p{L}\\p{N}_-]+\\.)+[\\p{L}]{2,}(?::\\d+)?(?:/[^\\s]*)?");

  /**
   * Both aliases and input pass through this, so matching ignores case and punctuation: "Нью-Йорк"
   * becomes "нью йорк", and "Тёркс" matches "Теркс" because 'ё' is folded to 'е'.
   */
  private static String normalize(String s) {
    return Normalizer.normalize(s, Normalizer.Form.NFKC)
        .toLowerCase(Locale.ROOT)
        .replace('ё', 'е')
        .replaceAll("[^\\p{L}\\p{N}]+", " ")
        .trim();
  }

  /**
   * Registers a display name and the normalized aliases for a code. Aliases that normalize to the
   * same text are stored once per code, but text shared between different codes is not checked.
   * Calling it twice with one code replaces the name and appends the aliases again.
   */
  private static void add(String code, String name, String[] aliases) {
    NAMES.put(code, name);
    Set<String> seen = new HashSet<>();
    for (String a : aliases) {
      String n = normalize(a);
      if (seen.add(n)) ALIASES.add(new Alias(code, n));
    }
  }

  static {
    // Each entry gives the code, the name shown to users, and the aliases; the display name is
    // usually repeated among the aliases, so it is matched in text as well.
    add("af", "Афганистан", new String[] {"Afghanistan", "Афганистан"});
    add("ax", "Аландские о-ва", new String[] {"Aland Islands", "Аландские о-ва"});
    add("al", "Албания", new String[] {"Albania", "Албания"});
    add("dz", "Алжир", new String[] {"Algeria", "Алжир"});
    // "Samoa" inside "American Samoa" also matches the separate "ws" alias, and detect drops that
    // shorter hit, so "American Samoa" yields only "as".
    add("as", "Американское Самоа", new String[] {"American Samoa", "Американское Самоа"});
    add("ad", "Андорра", new String[] {"Andorra", "Андорра"});
    add("ao", "Ангола", new String[] {"Angola", "Ангола"});
    add("ai", "Ангилья", new String[] {"Anguilla", "Ангилья"});
    add("aq", "Антарктида", new String[] {"Antarctica", "Антарктида"});
    add("ag", "Антигуа и Барбуда", new String[] {"Antigua and Barbuda", "Антигуа и Барбуда"});
    add("ar", "Аргентина", new String[] {"Argentina", "Аргентина"});
    add("am", "Армения", new String[] {"Armenia", "Армения", "Ереван", "Yerevan"});
    add("aw", "Аруба", new String[] {"Aruba", "Аруба"});
    add("au", "Австралия", new String[] {"Australia", "Австралия"});
    add("at", "Австрия", new String[] {"Austria", "Австрия", "Vienna", "Вена"});
    add("az", "Азербайджан", new String[] {"Azerbaijan", "Азербайджан"});
    add("bs", "Багамы", new String[] {"Bahamas", "Багамы"});
    add("bh", "Бахрейн", new String[] {"Bahrain", "Бахрейн"});
    add("bd", "Бангладеш", new String[] {"Bangladesh", "Бангладеш"});
    add("bb", "Барбадос", new String[] {"Barbados", "Барбадос"});
    add("by", "Беларусь", new String[] {"Belarus", "Беларусь", "Белоруссия"});
    add("be", "Бельгия", new String[] {"Belgium", "Бельгия"});
    add("bz", "Белиз", new String[] {"Belize", "Белиз"});
    add("bj", "Бенин", new String[] {"Benin", "Бенин"});
    add("bm", "Бермудские о-ва", new String[] {"Bermuda", "Бермудские о-ва"});
    add("bt", "Бутан", new String[] {"Bhutan", "Бутан"});
    add("bo", "Боливия", new String[] {"Bolivia", "Боливия"});
    add("bq", "Бонэйр, Синт-Эстатиус и Саба", new String[] {"Bonaire, Sint Eustatius and Saba", "Бонэйр, Синт-Эстатиус и Саба"});
    add("ba", "Босния и Герцеговина", new String[] {"Bosnia and Herzegovina", "Босния и Герцеговина"});
    add("bw", "Ботсвана", new String[] {"Botswana", "Ботсвана"});
    add("bv", "о-в Буве", new String[] {"Bouvet Island", "о-в Буве"});
    add("br", "Бразилия", new String[] {"Brazil", "Бразилия"});
    add("io", "Британская территория в Индийском океане", new String[] {"British Indian Ocean Territory", "Британская территория в Индийском океане"});
    add("bn", "Бруней", new String[] {"Brunei Darussalam", "Бруней"});
    add("bg", "Болгария", new String[] {"Bulgaria", "Болгария"});
    add("bf", "Буркина-Фасо", new String[] {"Burkina Faso", "Буркина-Фасо"});
    add("bi", "Бурунди", new String[] {"Burundi", "Бурунди"});
    add("cv", "Кабо-Верде", new String[] {"Cabo Verde", "Кабо-Верде"});
    add("kh", "Камбоджа", new String[] {"Cambodia", "Камбоджа"});
    add("cm", "Камерун", new String[] {"Cameroon", "Камерун"});
    add("ca", "Канада", new String[] {"Canada", "Канада", "Toronto", "Торонто"});
    add("ky", "о-ва Кайман", new String[] {"Cayman Islands", "о-ва Кайман"});
    add("cf", "Центрально-Африканская Республика", new String[] {"Central African Republic", "Центрально-Африканская Республика"});
    add("td", "Чад", new String[] {"Chad", "Чад"});
    add("cl", "Чили", new String[] {"Chile", "Чили"});
    add("cn", "Китай", new String[] {"China", "Китай"});
    add("cx", "о-в Рождества", new String[] {"Christmas Island", "о-в Рождества"});
    add("cc", "Кокосовые о-ва", new String[] {"Cocos (Keeling) Islands", "Кокосовые о-ва"});
    add("co", "Колумбия", new String[] {"Colombia", "Колумбия"});
    add("km", "Коморы", new String[] {"Comoros", "Коморы"});
    add("ck", "о-ва Кука", new String[] {"Cook Islands", "о-ва Кука"});
    add("cr", "Коста-Рика", new String[] {"Costa Rica", "Коста-Рика"});
    add("hr", "Хорватия", new String[] {"Croatia", "Хорватия"});
    add("cu", "Куба", new String[] {"Cuba", "Куба"});
    add("cw", "Кюрасао", new String[] {"Curaçao", "Кюрасао"});
    add("cy", "Кипр", new String[] {"Cyprus", "Кипр"});
    add("cz", "Чехия", new String[] {"Czech Republic", "Чехия", "Czechia", "Prague", "Прага"});
    add("ci", "Кот-д’Ивуар", new String[] {"Côte d'Ivoire", "Кот-д’Ивуар"});
    add("cd", "Конго - Киншаса", new String[] {"Democratic Republic of the Congo", "Конго - Киншаса"});
    add("dk", "Дания", new String[] {"Denmark", "Дания", "Copenhagen", "Копенгаген"});
    add("dj", "Джибути", new String[] {"Djibouti", "Джибути"});
    add("dm", "Доминика", new String[] {"Dominica", "Доминика"});
    add("do", "Доминиканская Республика", new String[] {"Dominican Republic", "Доминиканская Республика"});
    add("ec", "Эквадор", new String[] {"Ecuador", "Эквадор"});
    add("eg", "Египет", new String[] {"Egypt", "Египет"});
    add("sv", "Сальвадор", new String[] {"El Salvador", "Сальвадор"});
    add("gq", "Экваториальная Гвинея", new String[] {"Equatorial Guinea", "Экваториальная Гвинея"});
    add("er", "Эритрея", new String[] {"Eritrea", "Эритрея"});
    add("ee", "Эстония", new String[] {"Estonia", "Эстония", "Tallinn", "Таллин"});
    add("sz", "Эсватини", new String[] {"Eswatini", "Эсватини"});
    add("et", "Эфиопия", new String[] {"Ethiopia", "Эфиопия"});
    add("fk", "Фолклендские (Мальвинские) о-ва", new String[] {"Falkland Islands", "Фолклендские (Мальвинские) о-ва"});
    add("fo", "Фарерские о-ва", new String[] {"Faroe Islands", "Фарерские о-ва"});
    add("fm", "Федеративные Штаты Микронезии", new String[] {"Federated States of Micronesia", "Федеративные Штаты Микронезии"});
    add("fj", "Фиджи", new String[] {"Fiji", "Фиджи"});
    add("fi", "Финляндия", new String[] {"Finland", "Финляндия", "Helsinki", "Хельсинки"});
    add("fr", "Франция", new String[] {"France", "Франция", "Paris", "Париж"});
    add("gf", "Французская Гвиана", new String[] {"French Guiana", "Французская Гвиана"});
    add("pf", "Французская Полинезия", new String[] {"French Polynesia", "Французская Полинезия"});
    add("tf", "Французские Южные территории", new String[] {"French Southern Territories", "Французские Южные территории"});
    add("ga", "Габон", new String[] {"Gabon", "Габон"});
    add("gm", "Гамбия", new String[] {"Gambia", "Гамбия"});
    add("ge", "Грузия", new String[] {"Georgia", "Грузия", "Тбилиси", "Tbilisi"});
    add("de", "Германия", new String[] {"Germany", "Германия", "Frankfurt", "Франкфурт", "Berlin", "Берлин"});
    add("gh", "Гана", new String[] {"Ghana", "Гана"});
    add("gi", "Гибралтар", new String[] {"Gibraltar", "Гибралтар"});
    add("gr", "Греция", new String[] {"Greece", "Греция"});
    add("gl", "Гренландия", new String[] {"Greenland", "Гренландия"});
    add("gd", "Гренада", new String[] {"Grenada", "Гренада"});
    add("gp", "Гваделупа", new String[] {"Guadeloupe", "Гваделупа"});
    add("gu", "Гуам", new String[] {"Guam", "Гуам"});
    add("gt", "Гватемала", new String[] {"Guatemala", "Гватемала"});
    add("gg", "Гернси", new String[] {"Guernsey", "Гернси"});
    add("gn", "Гвинея", new String[] {"Guinea", "Гвинея"});
    add("gw", "Гвинея-Бисау", new String[] {"Guinea-Bissau", "Гвинея-Бисау"});
    add("gy", "Гайана", new String[] {"Guyana", "Гайана"});
    add("ht", "Гаити", new String[] {"Haiti", "Гаити"});
    add("hm", "о-ва Херд и Макдональд", new String[] {"Heard Island and McDonald Islands", "о-ва Херд и Макдональд"});
    add("va", "Ватикан", new String[] {"Holy See", "Ватикан"});
    add("hn", "Гондурас", new String[] {"Honduras", "Гондурас"});
    add("hk", "Гонконг", new String[] {"Hong Kong", "Гонконг"});
    add("hu", "Венгрия", new String[] {"Hungary", "Венгрия"});
    add("is", "Исландия", new String[] {"Iceland", "Исландия"});
    add("in", "Индия", new String[] {"India", "Индия"});
    add("id", "Индонезия", new String[] {"Indonesia", "Индонезия"});
    add("ir", "Иран", new String[] {"Iran", "Иран"});
    add("iq", "Ирак", new String[] {"Iraq", "Ирак"});
    add("ie", "Ирландия", new String[] {"Ireland", "Ирландия"});
    add("im", "о-в Мэн", new String[] {"Isle of Man", "о-в Мэн"});
    add("il", "Израиль", new String[] {"Israel", "Израиль"});
    add("it", "Италия", new String[] {"Italy", "Италия", "Milan", "Милан"});
    add("jm", "Ямайка", new String[] {"Jamaica", "Ямайка"});
    add("jp", "Япония", new String[] {"Japan", "Япония", "Tokyo", "Токио"});
    add("je", "Джерси", new String[] {"Jersey", "Джерси"});
    add("jo", "Иордания", new String[] {"Jordan", "Иордания"});
    add("kz", "Казахстан", new String[] {"Kazakhstan", "Казахстан", "Алматы", "Almaty"});
    add("ke", "Кения", new String[] {"Kenya", "Кения"});
    add("ki", "Кирибати", new String[] {"Kiribati", "Кирибати"});
    add("kw", "Кувейт", new String[] {"Kuwait", "Кувейт"});
    add("kg", "Киргизия", new String[] {"Kyrgyzstan", "Киргизия"});
    add("la", "Лаос", new String[] {"Laos", "Лаос"});
    add("lv", "Латвия", new String[] {"Latvia", "Латвия", "Riga", "Рига"});
    add("lb", "Ливан", new String[] {"Lebanon", "Ливан"});
    add("ls", "Лесото", new String[] {"Lesotho", "Лесото"});
    add("lr", "Либерия", new String[] {"Liberia", "Либерия"});
    add("ly", "Ливия", new String[] {"Libya", "Ливия"});
    add("li", "Лихтенштейн", new String[] {"Liechtenstein", "Лихтенштейн"});
    add("lt", "Литва", new String[] {"Lithuania", "Литва", "Vilnius", "Вильнюс"});
    add("lu", "Люксембург", new String[] {"Luxembourg", "Люксембург"});
    add("mo", "Макао", new String[] {"Macau", "Макао"});
    add("mg", "Мадагаскар", new String[] {"Madagascar", "Мадагаскар"});
    add("mw", "Малави", new String[] {"Malawi", "Малави"});
    add("my", "Малайзия", new String[] {"Malaysia", "Малайзия"});
    add("mv", "Мальдивы", new String[] {"Maldives", "Мальдивы"});
    add("ml", "Мали", new String[] {"Mali", "Мали"});
    add("mt", "Мальта", new String[] {"Malta", "Мальта"});
    add("mh", "Маршалловы о-ва", new String[] {"Marshall Islands", "Маршалловы о-ва"});
    add("mq", "Мартиника", new String[] {"Martinique", "Мартиника"});
    add("mr", "Мавритания", new String[] {"Mauritania", "Мавритания"});
    add("mu", "Маврикий", new String[] {"Mauritius", "Маврикий"});
    add("yt", "Майотта", new String[] {"Mayotte", "Майотта"});
    add("mx", "Мексика", new String[] {"Mexico", "Мексика"});
    add("md", "Молдова", new String[] {"Moldova", "Молдова"});
    add("mc", "Монако", new String[] {"Monaco", "Монако"});
    add("mn", "Монголия", new String[] {"Mongolia", "Монголия"});
    add("me", "Черногория", new String[] {"Montenegro", "Черногория"});
    add("ms", "Монтсеррат", new String[] {"Montserrat", "Монтсеррат"});
    add("ma", "Марокко", new String[] {"Morocco", "Марокко"});
    add("mz", "Мозамбик", new String[] {"Mozambique", "Мозамбик"});
    add("mm", "Мьянма (Бирма)", new String[] {"Myanmar", "Мьянма (Бирма)"});
    add("na", "Намибия", new String[] {"Namibia", "Намибия"});
    add("nr", "Науру", new String[] {"Nauru", "Науру"});
    add("np", "Непал", new String[] {"Nepal", "Непал"});
    add("nl", "Нидерланды", new String[] {"Netherlands", "Нидерланды", "Голландия", "Holland", "Amsterdam", "Амстердам"});
    add("nc", "Новая Каледония", new String[] {"New Caledonia", "Новая Каледония"});
    add("nz", "Новая Зеландия", new String[] {"New Zealand", "Новая Зеландия"});
    add("ni", "Никарагуа", new String[] {"Nicaragua", "Никарагуа"});
    add("ne", "Нигер", new String[] {"Niger", "Нигер"});
    add("ng", "Нигерия", new String[] {"Nigeria", "Нигерия"});
    add("nu", "Ниуэ", new String[] {"Niue", "Ниуэ"});
    add("nf", "о-в Норфолк", new String[] {"Norfolk Island", "о-в Норфолк"});
    add("kp", "КНДР", new String[] {"North Korea", "КНДР"});
    add("mk", "Северная Македония", new String[] {"North Macedonia", "Северная Македония"});
    add("mp", "Северные Марианские о-ва", new String[] {"Northern Mariana Islands", "Северные Марианские о-ва"});
    add("no", "Норвегия", new String[] {"Norway", "Норвегия", "Oslo", "Осло"});
    add("om", "Оман", new String[] {"Oman", "Оман"});
    add("pk", "Пакистан", new String[] {"Pakistan", "Пакистан"});
    add("pw", "Палау", new String[] {"Palau", "Палау"});
    add("pa", "Панама", new String[] {"Panama", "Панама"});
    add("pg", "Папуа — Новая Гвинея", new String[] {"Papua New Guinea", "Папуа — Новая Гвинея"});
    add("py", "Парагвай", new String[] {"Paraguay", "Парагвай"});
    add("pe", "Перу", new String[] {"Peru", "Перу"});
    add("ph", "Филиппины", new String[] {"Philippines", "Филиппины"});
    add("pn", "о-ва Питкэрн", new String[] {"Pitcairn", "о-ва Питкэрн"});
    add("pl", "Польша", new String[] {"Poland", "Польша", "Warsaw", "Варшава"});
    add("pt", "Португалия", new String[] {"Portugal", "Португалия"});
    add("pr", "Пуэрто-Рико", new String[] {"Puerto Rico", "Пуэрто-Рико"});
    add("qa", "Катар", new String[] {"Qatar", "Катар"});
    add("cg", "Конго - Браззавиль", new String[] {"Republic of the Congo", "Конго - Браззавиль"});
    add("ro", "Румыния", new String[] {"Romania", "Румыния"});
    // Aliases here include city names, so a server named just "Москва" resolves to this code in
    // the same way as the country name.
    add("ru", "Россия", new String[] {"Russia", "Россия", "Moscow", "Москва", "Петербург"});
    add("rw", "Руанда", new String[] {"Rwanda", "Руанда"});
    add("re", "Реюньон", new String[] {"Réunion", "Реюньон"});
    add("bl", "Сен-Бартелеми", new String[] {"Saint Barthélemy", "Сен-Бартелеми"});
    add("sh", "о-в Св. Елены", new String[] {"Saint Helena, Ascension and Tristan da Cunha", "о-в Св. Елены"});
    add("kn", "Сент-Китс и Невис", new String[] {"Saint Kitts and Nevis", "Сент-Китс и Невис"});
    add("lc", "Сент-Люсия", new String[] {"Saint Lucia", "Сент-Люсия"});
    add("mf", "Сен-Мартен", new String[] {"Saint Martin", "Сен-Мартен"});
    add("pm", "Сен-Пьер и Микелон", new String[] {"Saint Pierre and Miquelon", "Сен-Пьер и Микелон"});
    add("vc", "Сент-Винсент и Гренадины", new String[] {"Saint Vincent and the Grenadines", "Сент-Винсент и Гренадины"});
    add("ws", "Самоа", new String[] {"Samoa", "Самоа"});
    add("sm", "Сан-Марино", new String[] {"San Marino", "Сан-Марино"});
    add("st", "Сан-Томе и Принсипи", new String[] {"Sao Tome and Principe", "Сан-Томе и Принсипи"});
    add("sa", "Саудовская Аравия", new String[] {"Saudi Arabia", "Саудовская Аравия"});
    add("sn", "Сенегал", new String[] {"Senegal", "Сенегал"});
    add("rs", "Сербия", new String[] {"Serbia", "Сербия"});
    add("sc", "Сейшельские о-ва", new String[] {"Seychelles", "Сейшельские о-ва"});
    add("sl", "Сьерра-Леоне", new String[] {"Sierra Leone", "Сьерра-Леоне"});
    add("sg", "Сингапур", new String[] {"Singapore", "Сингапур"});
    add("sx", "Синт-Мартен", new String[] {"Sint Maarten", "Синт-Мартен"});
    add("sk", "Словакия", new String[] {"Slovakia", "Словакия"});
    add("si", "Словения", new String[] {"Slovenia", "Словения"});
    add("sb", "Соломоновы о-ва", new String[] {"Solomon Islands", "Соломоновы о-ва"});
    add("so", "Сомали", new String[] {"Somalia", "Сомали"});
    add("za", "Южно-Африканская Республика", new String[] {"South Africa", "Южно-Африканская Республика"});
    add("gs", "Южная Георгия и Южные Сандвичевы о-ва", new String[] {"South Georgia and the South Sandwich Islands", "Южная Георгия и Южные Сандвичевы о-ва"});
    add("kr", "Республика Корея", new String[] {"South Korea", "Республика Корея", "Южная Корея", "Seoul", "Сеул"});
    // In "South Sudan" the "Sudan" alias of "sd" matches too; the nesting check in detect discards
    // it as lying inside the longer hit, so the result is "ss" and not a conflict.
    add("ss", "Южный Судан", new String[] {"South Sudan", "Южный Судан"});
    add("es", "Испания", new String[] {"Spain", "Испания", "Madrid", "Мадрид"});
    add("lk", "Шри-Ланка", new String[] {"Sri Lanka", "Шри-Ланка"});
    add("ps", "Палестина", new String[] {"State of Palestine", "Палестина"});
    add("sd", "Судан", new String[] {"Sudan", "Судан"});
    add("sr", "Суринам", new String[] {"Suriname", "Суринам"});
    add("sj", "Шпицберген и Ян-Майен", new String[] {"Svalbard and Jan Mayen", "Шпицберген и Ян-Майен"});
    add("se", "Швеция", new String[] {"Sweden", "Швеция", "Stockholm", "Стокгольм"});
    add("ch", "Швейцария", new String[] {"Switzerland", "Швейцария", "Zurich", "Цюрих"});
    add("sy", "Сирия", new String[] {"Syria", "Сирия"});
    add("tw", "Тайвань", new String[] {"Taiwan", "Тайвань"});
    add("tj", "Таджикистан", new String[] {"Tajikistan", "Таджикистан"});
    add("tz", "Танзания", new String[] {"Tanzania", "Танзания"});
    add("th", "Таиланд", new String[] {"Thailand", "Таиланд"});
    add("tl", "Восточный Тимор", new String[] {"Timor-Leste", "Восточный Тимор"});
    add("tg", "Того", new String[] {"Togo", "Того"});
    add("tk", "Токелау", new String[] {"Tokelau", "Токелау"});
    add("to", "Тонга", new String[] {"Tonga", "Тонга"});
    add("tt", "Тринидад и Тобаго", new String[] {"Trinidad and Tobago", "Тринидад и Тобаго"});
    add("tn", "Тунис", new String[] {"Tunisia", "Тунис"});
    add("tm", "Туркменистан", new String[] {"Turkmenistan", "Туркменистан"});
    add("tc", "Тёркс и Кайкос", new String[] {"Turks and Caicos Islands", "Тёркс и Кайкос"});
    add("tv", "Тувалу", new String[] {"Tuvalu", "Тувалу"});
    add("tr", "Турция", new String[] {"Türkiye", "Турция", "Turkey", "Istanbul", "Стамбул"});
    add("ug", "Уганда", new String[] {"Uganda", "Уганда"});
    add("ua", "Украина", new String[] {"Ukraine", "Украина"});
    add("ae", "ОАЭ", new String[] {"United Arab Emirates", "ОАЭ", "UAE", "Dubai", "Дубай"});
    // The alias "UK" covers the word in running text; a "[UK]" marker or "UK" prefix is rewritten
    // to "gb" separately inside detect, because "uk" is not a key here.
    add("gb", "Великобритания", new String[] {"United Kingdom", "Великобритания", "UK", "England", "Англия", "London", "Лондон"});
    add("um", "Внешние малые о-ва (США)", new String[] {"United States Minor Outlying Islands", "Внешние малые о-ва (США)"});
    // Multi-word aliases such as "Los Angeles" match only as a whole phrase. "United States" found
    // inside "United States of America" is dropped as nested, but both name the same code anyway.
    add("us", "Соединенные Штаты", new String[] {"United States of America", "Соединенные Штаты", "США", "USA", "United States", "New York", "Нью-Йорк", "Los Angeles", "Лос-Анджелес"});
    add("uy", "Уругвай", new String[] {"Uruguay", "Уругвай"});
    add("uz", "Узбекистан", new String[] {"Uzbekistan", "Узбекистан"});
    add("vu", "Вануату", new String[] {"Vanuatu", "Вануату"});
    add("ve", "Венесуэла", new String[] {"Venezuela", "Венесуэла"});
    add("vn", "Вьетнам", new String[] {"Vietnam", "Вьетнам"});
    add("vg", "Виргинские о-ва (Великобритания)", new String[] {"Virgin Islands (British)", "Виргинские о-ва (Великобритания)"});
    add("vi", "Виргинские о-ва (США)", new String[] {"Virgin Islands (U.S.)", "Виргинские о-ва (США)"});
    add("wf", "Уоллис и Футуна", new String[] {"Wallis and Futuna", "Уоллис и Футуна"});
    add("eh", "Западная Сахара", new String[] {"Western Sahara", "Западная Сахара"});
    add("ye", "Йемен", new String[] {"Yemen", "Йемен"});
    add("zm", "Замбия", new String[] {"Zambia", "Замбия"});
    add("zw", "Зимбабве", new String[] {"Zimbabwe", "Зимбабве"});
  }

  /**
   * Returns a lowercase code, or null for null input, input over 1024 chars, conflicting or
   * unknown evidence, or no evidence at all. Input is NFKC-normalized first, so compatibility
   * forms such as fullwidth letters can still match the ASCII patterns.
   */
  public static String detect(String s) {
    if (s == null || s.length() > 1024) return null;
    s = Normalizer.normalize(s, Normalizer.Form.NFKC);
    Set<String> flagCodes = new LinkedHashSet<>();
    Matcher flags = FLAGS.matcher(s);
    // The set drops repeats, so "🇩🇪 Frankfurt 🇩🇪" counts as one flag.
    while (flags.find()) {
      // Regional indicator symbols map onto lowercase ISO letters.
      int a = flags.group().codePointAt(0) - 0x1F1E6 + 'a';
      // The second symbol begins at char index 2 because the first fills a surrogate pair; U+1F1E9
      // U+1F1EA gives 'd' and 'e', so "de".
      int b = flags.group().codePointAt(2) - 0x1F1E6 + 'a';
      flagCodes.add("" + (char) a + (char) b);
    }
    // Flags override the text: a single distinct known flag returns at once, while two different
    // flags or an unknown pair return null even when the text names a country.
    if (!flagCodes.isEmpty()) {
      String c = flagCodes.iterator().next();
      return flagCodes.size() == 1 && NAMES.containsKey(c) ? c : null;
    }
    // Holds codes from markers and the prefix, then from name hits. It is returned only when it
    // holds exactly one code, so insertion order never changes the result.
    Set<String> textual = new LinkedHashSet<>();
    Matcher marker = MARKERS.matcher(s);
    while (marker.find())
      textual.add((marker.group(1) == null ? marker.group(2) : marker.group(1)).toLowerCase(Locale.ROOT));
    Matcher pre = PREFIX.matcher(s);
    // "NO | Oslo" yields nothing from the prefix because "NO" is in AMBIGUOUS; "Oslo" still gives
    // "no" later. "DE | Frankfurt" yields "de" here.
    if (pre.find() && (!AMBIGUOUS.contains(pre.group(1)) || s.trim().equals(pre.group(1))))
      textual.add(pre.group(1).toLowerCase(Locale.ROOT));
    // remove followed by add leaves one "gb" when the input also had "[GB]", since the set ignores
    // the duplicate.
    if (textual.remove("uk")) textual.add("gb");
    // Any explicit code that is not a known country ends detection, so "[EU] Frankfurt" returns
    // null rather than "de".
    for (String c : textual) if (!NAMES.containsKey(c)) return null;
    String cleaned = HOSTS.matcher(URLS.matcher(s).replaceAll(" ")).replaceAll(" ");
    // The padding lets every alias be searched as " text ", so only whole words match, including
    // at the first and last word.
    cleaned = " " + normalize(cleaned) + " ";
    List<Hit> names = new ArrayList<>();
    for (Alias a : ALIASES) {
      String needle = " " + a.text + " ";
      int at = 0;
      while ((at = cleaned.indexOf(needle, at)) != -1) {
        // ++at moves to the alias's first character, records it as start, and resumes the search
        // there, so the space that ends one match can begin the next; " франция франция " gives
        // two hits.
        names.add(new Hit(a.code, ++at, at + a.text.length()));
      }
    }
    // A hit is dropped when another hit spans it and is strictly longer. A hit compared with
    // itself, or with an equal-length hit of another code, is kept, so such ties reach the final
    // size check.
    for (Hit h : names) {
      boolean nested = false;
      for (Hit other : names) {
        if (other.start <= h.start
            && other.end >= h.end
            && other.end - other.start > h.end - h.start) {
          nested = true;
          break;
        }
      }
      if (!nested) textual.add(h.code);
    }
    // "[DE] Frankfurt" ends as {de} and returns "de"; "Paris Berlin" ends as {fr, de} and returns
    // null.
    return textual.size() == 1 ? textual.iterator().next() : null;
  }

  /**
   * Accepts only text with exactly two flag emoji, each a known country, where the text between
   * them ends in one arrow. Anything else returns null. detect on a lone flag returns its code
   * when that code is in NAMES.
   */
  public static Route route(String s) {
    if (s == null || s.length() > 1024) return null;
    s = Normalizer.normalize(s, Normalizer.Form.NFKC);
    Matcher m = FLAGS.matcher(s);
    if (!m.find()) return null;
    int s1 = m.start(), e1 = m.end();
    String first = detect(m.group());
    if (!m.find()) return null;
    int s2 = m.start(), e2 = m.end();
    String second = detect(m.group());
    // A third flag anywhere in the input rejects the route.
    if (m.find() || first == null || second == null) return null;
    // The text between the flags must end with "->", "=>", "-->", "→", "⟶", "➜", "➔" or "➡", with
    // an optional emoji variation selector after "➡", and only whitespace after the arrow; group 1
    // captures whatever comes before the arrow.
    Matcher mid =
        Pattern.compile("^(.*?)\\s*(?:[-=]+>|→|⟶|➜|➔|➡\\x{FE0F}?)\\s*$")
            .matcher(s.substring(e1, s2));
    // Rejects a second arrow or an angle bracket before the final arrow: in "🇷🇺 a → b → 🇩🇪", group
    // 1 is " a → b", so the route is refused.
    if (!mid.matches()
        || Pattern.compile("[<>→⟶➜➔➡←]").matcher(mid.group(1)).find()) return null;
    // The title joins the text before the first flag, the label text and the text after the second
    // flag, with whitespace collapsed. "VIP 🇷🇺 → 🇩🇪" gives "VIP"; "🇷🇺 → 🇩🇪" alone leaves an empty
    // title and falls back to "Мост".
    String clean =
        (s.substring(0, s1)
                + " "
                + mid.group(1)
                + " "
                + s.substring(e2))
            .replaceAll("\\s+", " ")
            .trim();
    return new Route(first, second, clean.isEmpty() ? "Мост" : clean);
  }

  /**
   * Always returns a non-null string: "title (from → to)" for a route, otherwise the name with
   * flags removed, otherwise the country name of a lone flag, otherwise "Сервер".
   */
  public static String displayName(String s) {
    Route r = route(s);
    if (r != null) return r.title + " (" + r.label + ")";
    // Null becomes "" here. Only complete flag pairs are stripped, so "🇩🇪 Frankfurt" shows as
    // "Frankfurt".
    String cleaned = FLAGS.matcher(s == null ? "" : s).replaceAll("").replaceAll("\\s+", " ").trim();
    if (!cleaned.isEmpty()) return cleaned;
    // Reached only when the input was null, blank or nothing but flags: "🇫🇷" shows "Франция",
    // while "🇫🇷🇩🇪" without an arrow makes detect return null and shows "Сервер".
    String c = detect(s);
    String name = c == null ? null : NAMES.get(c);
    return name == null ? "Сервер" : name;
  }

  /**
   * Keys are lowercase, so "de" returns "Германия", while "DE" or an unknown code returns null.
   */
  public static String countryName(String code) {
    return NAMES.get(code);
  }

  /**
   * The class has only static members; the private constructor keeps it from being instantiated.
   */
  private CountryFlags() {}
}
