package app.util;

public class NaturalOrder {
    /**
    * Compares two strings using an alphanumeric ordering.
    * Digits are handled as numbers, so 2 < 10.
    * Case is ignored.
    */
    public static int compareNaturalIgnoreCase(String s1, String s2) {
       // Handle null pointers - undefined behavior
       if ((s1 == null) && (s2 == null)) return 0;
       // Null sorts before any string.
       if ((s1 == null) && (s2 != null)) return -1;
       if ((s1 != null) && (s2 == null)) return 1;

       // Upper-casing uses the default locale, so the order can vary with locale.
       s1 = s1.toUpperCase();
       s2 = s2.toUpperCase();

       return compareNatural(s1, s2);
   }

   /**
    * Compares two strings using an alphanumeric ordering.
    * Digits are handled as numbers, so 2 < 10.
    * Case is distinguished.
    */
   public static int compareNatural(String s1, String s2) {
       // Handle null pointers - undefined behavior
       if ((s1 == null) && (s2 == null)) return 0;
       if ((s1 == null) && (s2 != null)) return -1;
       if ((s1 != null) && (s2 == null)) return 1;

       final int n1 = s1.length();
       final int n2 = s2.length();
       int i = 0;
       int j = 0;
       // Each pass takes one chunk from each string: a maximal run of digits or a maximal run of
       // non-digits.
       while (i < n1 && j < n2) {
           String sub1 = nextChunk(s1, n1, i);
           i += sub1.length();

           String sub2 = nextChunk(s2, n2, j);
           j += sub2.length();

           int res;
           if (isDigit(sub1.charAt(0)) && isDigit(sub2.charAt(0))) { // Comparage numerique
               final int lgn1 = sub1.length();
               final int lgn2 = sub2.length();
               // Digit runs compare by length first, then char by char. So "9" < "10", and "007" >
               // "10" because leading zeros count toward the length.
               res = lgn1 - lgn2;
               if (res == 0) { // Meme longueur donc strcmp
                   for (int k = 0; k < lgn1; k++) {
                       res = sub1.charAt(k) - sub2.charAt(k);
                       if (res != 0) {
                           break;
                       }
                   }
               }
           }
           else { // Comparage alphabetique
               // A digit chunk against a non-digit chunk also lands here and is ordered by plain
               // char values.
               res = sub1.compareTo(sub2);
           }

           if (res != 0) {
               return res;
           }
       } // Fin du while

       // All compared chunks are equal, so the shorter string sorts first, e.g. "a1" < "a1b".
       return n1 - n2;
   }

   /**
   * Retourne des sous chaine de l'objet de depart : 
   * Une sous chaine soit contient uniquement des chiffres, soit n'en contient pas
   *@param s1 la chaine de depart
   *@param length la longueur de cette chaine
   *@param depart l'indice depuis lequel doit debuter la nouvelle chaine
   */
    private static String nextChunk(String s1, int length, int depart) {
       // depart must be a valid index. The returned chunk always holds at least one char, so the
       // caller's loop always advances.
       StringBuilder stringBuilder = new StringBuilder();
       char c1 = s1.charAt(depart);
       stringBuilder.append(c1);

       int i = depart + 1;

       if (isDigit(c1)) { // Composant numerique
           while (i < length) {
               c1 = s1.charAt(i);
               if (!isDigit(c1)) {
                   break;
               }
               i++;
               stringBuilder.append(c1);
           }
       } else { // Composant alphabetique
           while (i < length) {
               c1 = s1.charAt(i);
               if (isDigit(c1)) {
                   break;
               }
               i++;
               stringBuilder.append(c1);
           }
       }

       return stringBuilder.toString();
   }

   /**
    * Indique si un caractere est compris entre 0 et 9
    */
   private static boolean isDigit(char c) {
       // Only ASCII 0-9; other Unicode digits are treated as non-digits.
       return c >= '0' && c <= '9';
   }
}
