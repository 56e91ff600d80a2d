/*
 * Holds a fixed table of the 118 elements as immutable records, each giving atomic number, symbol,
 * name, group, period, a grid position, a family index, a display color and a state. The family
 * index of each record points into the FAMILIES label array. The get lookup finds an element by
 * number, and it depends on ALL being stored in ascending order with no gaps. Nothing here is
 * computed at run time; callers read the list, the array and the lookup.
 */
package net.milator;

import java.util.List;

public final class MetamorphoElements {
    /**
     * z is the atomic number and, minus one, the record's index in ALL. col and row place the
     * element on a grid 18 columns wide and 9 rows tall. In the main block col is group minus one
     * and row is period minus one, so Iron (group 8, period 4) sits at col 7, row 3. The lanthanum
     * series moves to row 7 and the actinium series to row 8, with col running 2 to 16, while
     * Hafnium and Rutherfordium keep col 3 in the main rows. family indexes FAMILIES, and state is
     * one of Gas, Solid, Liquid or Unknown.
     */
    public record Element(int z, String symbol, String name, int group, int period, int col, int row,
                          int family, int color, String state) {}

    /**
     * Index this with Element.family; the table uses every value 0 through 7. For example,
     * Lithium's family 0 reads Reactive metal, Hydrogen's 3 reads Nonmetal and Technetium's 7
     * reads Unstable. Every record in ALL that shares a family value also shares one color value,
     * so a record's family and color have to agree when an entry is edited.
     */
    public static final String[] FAMILIES = {"Reactive metal", "Metal", "Metalloid", "Nonmetal", "Halogen",
            "Noble gas", "Lanthanide", "Unstable"};

    /**
     * Entries must stay sorted by z from 1 to 118 with none missing or repeated, because get reads
     * element z at index z - 1. Inserting or reordering a row would make get return the wrong
     * element. List.of builds a list that throws on any attempt to add, remove or replace, so ALL
     * cannot be altered at run time.
     */
    public static final List<Element> ALL = List.of(
        new Element(1,  "H",  "Hydrogen", 1, 1, 0, 0, 3, 0xe8d6a1, "Gas"),
        new Element(2,  "He", "Helium", 18, 1, 17, 0, 5, 0x90cbc3, "Gas"),
        new Element(3,  "Li", "Lithium",1, 2, 0, 1, 0, 0xe6af62, "Solid"),
        new Element(4,  "Be", "Beryllium",2, 2, 1, 1, 0, 0xe6af62, "Solid"),
        new Element(5,  "B",  "Boron",13, 2,12, 1, 2, 0x9fc981, "Solid"),
        new Element(6,  "C",  "Carbon",14, 2,13, 1, 3, 0xe8d6a1, "Solid"),
        new Element(7,  "N",  "Nitrogen",15, 2,14, 1, 3, 0xe8d6a1, "Gas"),
        new Element(8,  "O",  "Oxygen",16, 2,15, 1, 3, 0xe8d6a1, "Gas"),
        new Element(9,  "F",  "Fluorine",17, 2,16, 1, 4, 0xb0a0db, "Gas"),
        new Element(10, "Ne", "Neon",18, 2,17, 1, 5, 0x90cbc3, "Gas"),
        new Element(11, "Na", "Sodium",1, 3, 0, 2, 0, 0xe6af62, "Solid"),
        new Element(12, "Mg", "Magnesium",2, 3, 1, 2, 0, 0xe6af62, "Solid"),
        new Element(13, "Al", "Aluminium",13, 3,12, 2, 1, 0x93bacc, "Solid"),
        new Element(14, "Si", "Silicon",14, 3,13, 2, 2, 0x9fc981, "Solid"),
        new Element(15, "P",  "Phosphorus",15, 3,14, 2, 3, 0xe8d6a1, "Solid"),
        new Element(16, "S",  "Sulfur",16, 3,15, 2, 3, 0xe8d6a1, "Solid"),
        new Element(17, "Cl", "Chlorine",17, 3,16, 2, 4, 0xb0a0db, "Gas"),
        new Element(18, "Ar", "Argon",18, 3,17, 2, 5, 0x90cbc3, "Gas"),
        new Element(19, "K",  "Potassium",1, 4, 0, 3, 0, 0xe6af62, "Solid"),
        new Element(20, "Ca", "Calcium",2, 4, 1, 3, 0, 0xe6af62, "Solid"),
        new Element(21, "Sc", "Scandium",3, 4, 2, 3, 1, 0x93bacc, "Solid"),
        new Element(22, "Ti", "Titanium",4, 4, 3, 3, 1, 0x93bacc, "Solid"),
        new Element(23, "V",  "Vanadium",5, 4, 4, 3, 1, 0x93bacc, "Solid"),
        new Element(24, "Cr", "Chromium",6, 4, 5, 3, 1, 0x93bacc, "Solid"),
        new Element(25, "Mn", "Manganese",7, 4, 6, 3, 1, 0x93bacc, "Solid"),
        new Element(26, "Fe", "Iron", 8, 4, 7, 3, 1, 0x93bacc, "Solid"),
        new Element(27, "Co", "Cobalt", 9, 4, 8, 3, 1, 0x93bacc, "Solid"),
        new Element(28, "Ni", "Nickel", 10, 4, 9, 3, 1, 0x93bacc, "Solid"),
        new Element(29, "Cu", "Copper", 11, 4, 10, 3, 1, 0x93bacc, "Solid"),
        new Element(30, "Zn", "Zinc", 12, 4, 11, 3, 1, 0x93bacc, "Solid"),
        new Element(31, "Ga", "Gallium", 13, 4, 12, 3, 1, 0x93bacc, "Solid"),
        new Element(32, "Ge", "Germanium", 14, 4, 13, 3, 2, 0x9fc981, "Solid"),
        new Element(33, "As", "Arsenic",15, 4, 14, 3, 2, 0x9fc981, "Solid"),
        new Element(34, "Se", "Selenium",16, 4, 15, 3, 3, 0xe8d6a1, "Solid"),
        new Element(35, "Br", "Bromine",17, 4, 16, 3, 4, 0xb0a0db, "Liquid"),
        new Element(36, "Kr", "Krypton",18, 4, 17, 3, 5, 0x90cbc3, "Gas"),
        new Element(37, "Rb", "Rubidium",1, 5, 0, 4, 0, 0xe6af62, "Solid"),
        new Element(38, "Sr", "Strontium",2, 5, 1, 4, 0, 0xe6af62, "Solid"),
        new Element(39, "Y",  "Yttrium",3, 5, 2, 4, 1, 0x93bacc, "Solid"),
        new Element(40, "Zr", "Zirconium",4, 5, 3, 4, 1, 0x93bacc, "Solid"),
        new Element(41, "Nb", "Niobium",5, 5, 4, 4, 1, 0x93bacc, "Solid"),
        new Element(42, "Mo", "Molybdenum",6, 5, 5, 4, 1, 0x93bacc, "Solid"),
        new Element(43, "Tc", "Technetium",7, 5, 6, 4, 7, 0xc78372, "Solid"),
        new Element(44, "Ru", "Ruthenium",8, 5, 7, 4, 1, 0x93bacc, "Solid"),
        new Element(45, "Rh", "Rhodium",9, 5, 8, 4, 1, 0x93bacc, "Solid"),
        new Element(46, "Pd", "Palladium",10, 5, 9, 4, 1, 0x93bacc, "Solid"),
        new Element(47, "Ag", "Silver", 11, 5, 10, 4, 1, 0x93bacc, "Solid"),
        new Element(48, "Cd", "Cadmium", 12, 5, 11, 4, 1, 0x93bacc, "Solid"),
        new Element(49, "In", "Indium", 13, 5, 12, 4, 1, 0x93bacc, "Solid"),
        new Element(50, "Sn", "Tin",14, 5, 13, 4, 1, 0x93bacc, "Solid"),
        new Element(51, "Sb", "Antimony",15, 5, 14, 4, 2, 0x9fc981, "Solid"),
        new Element(52, "Te", "Tellurium",16, 5, 15, 4, 2, 0x9fc981, "Solid"),
        new Element(53, "I",  "Iodine", 17, 5, 16, 4, 4, 0xb0a0db, "Solid"),
        new Element(54, "Xe", "Xenon", 18, 5, 17, 4, 5, 0x90cbc3, "Gas"),
        new Element(55, "Cs", "Caesium",1, 6, 0, 5, 0, 0xe6af62, "Solid"),
        new Element(56, "Ba", "Barium",2, 6, 1, 5, 0, 0xe6af62, "Solid"),
        new Element(57, "La", "Lanthanum", 3, 6, 2, 7, 6, 0xc892b2, "Solid"),
        new Element(58, "Ce", "Cerium", 3, 6, 3, 7, 6, 0xc892b2, "Solid"),
        new Element(59, "Pr", "Praseodymium", 3, 6, 4, 7, 6, 0xc892b2, "Solid"),
        new Element(60, "Nd", "Neodymium", 3, 6, 5, 7, 6, 0xc892b2, "Solid"),
        new Element(61, "Pm", "Promethium", 3, 6, 6, 7, 7, 0xc78372, "Solid"),
        new Element(62, "Sm", "Samarium", 3, 6, 7, 7, 6, 0xc892b2, "Solid"),
        new Element(63, "Eu", "Europium", 3, 6, 8, 7, 6, 0xc892b2, "Solid"),
        new Element(64, "Gd", "Gadolinium", 3, 6, 9, 7, 6, 0xc892b2, "Solid"),
        new Element(65, "Tb", "Terbium", 3, 6, 10, 7, 6, 0xc892b2, "Solid"),
        new Element(66, "Dy", "Dysprosium", 3, 6, 11, 7, 6, 0xc892b2, "Solid"),
        new Element(67, "Ho", "Holmium", 3, 6, 12, 7, 6, 0xc892b2, "Solid"),
        new Element(68, "Er", "Erbium", 3, 6, 13, 7, 6, 0xc892b2, "Solid"),
        new Element(69, "Tm", "Thulium", 3, 6, 14, 7, 6, 0xc892b2, "Solid"),
        new Element(70, "Yb", "Ytterbium", 3, 6, 15, 7, 6, 0xc892b2, "Solid"),
        new Element(71, "Lu", "Lutetium", 3, 6, 16, 7, 6, 0xc892b2, "Solid"),
        new Element(72, "Hf", "Hafnium",4, 6, 3, 5, 1, 0x93bacc, "Solid"),
        new Element(73, "Ta", "Tantalum",5, 6, 4, 5, 1, 0x93bacc, "Solid"),
        new Element(74, "W",  "Tungsten",6, 6, 5, 5, 1, 0x93bacc, "Solid"),
        new Element(75, "Re", "Rhenium",7, 6, 6, 5, 1, 0x93bacc, "Solid"),
        new Element(76, "Os", "Osmium", 8, 6, 7, 5, 1, 0x93bacc, "Solid"),
        new Element(77, "Ir", "Iridium", 9, 6, 8, 5, 1, 0x93bacc, "Solid"),
        new Element(78, "Pt", "Platinum", 10, 6, 9, 5, 1, 0x93bacc, "Solid"),
        new Element(79, "Au", "Gold", 11, 6, 10, 5, 1, 0x93bacc, "Solid"),
        new Element(80, "Hg", "Mercury", 12, 6, 11, 5, 1, 0x93bacc, "Liquid"),
        new Element(81, "Tl", "Thallium", 13, 6, 12, 5, 1, 0x93bacc, "Solid"),
        new Element(82, "Pb", "Lead", 14, 6, 13, 5, 1, 0x93bacc, "Solid"),
        new Element(83, "Bi", "Bismuth", 15, 6, 14, 5, 1, 0x93bacc, "Solid"),
        new Element(84, "Po", "Polonium", 16, 6, 15, 5, 7, 0xc78372, "Solid"),
        new Element(85, "At", "Astatine", 17, 6, 16, 5, 7, 0xc78372, "Solid"),
        new Element(86, "Rn", "Radon", 18, 6, 17, 5, 7, 0xc78372, "Gas"),
        new Element(87, "Fr", "Francium",1, 7, 0, 6, 7, 0xc78372, "Solid"),
        new Element(88, "Ra", "Radium",2, 7, 1, 6, 7, 0xc78372, "Solid"),
        new Element(89, "Ac", "Actinium", 3, 7, 2, 8, 7, 0xc78372, "Solid"),
        new Element(90, "Th", "Thorium", 3, 7, 3, 8, 7, 0xc78372, "Solid"),
        new Element(91, "Pa", "Protactinium", 3, 7, 4, 8, 7, 0xc78372, "Solid"),
        new Element(92, "U",  "Uranium", 3, 7, 5, 8, 7, 0xc78372, "Solid"),
        new Element(93, "Np", "Neptunium", 3, 7, 6, 8, 7, 0xc78372, "Solid"),
        new Element(94, "Pu", "Plutonium", 3, 7, 7, 8, 7, 0xc78372, "Solid"),
        new Element(95, "Am", "Americium", 3, 7, 8, 8, 7, 0xc78372, "Solid"),
        new Element(96, "Cm", "Curium", 3, 7, 9, 8, 7, 0xc78372, "Solid"),
        new Element(97, "Bk", "Berkelium", 3, 7, 10, 8, 7, 0xc78372, "Solid"),
        new Element(98, "Cf", "Californium", 3, 7, 11, 8, 7, 0xc78372, "Solid"),
        new Element(99, "Es", "Einsteinium", 3, 7, 12, 8, 7, 0xc78372, "Solid"),
        new Element(100, "Fm", "Fermium", 3, 7, 13, 8, 7, 0xc78372, "Solid"),
        new Element(101, "Md", "Mendelevium", 3, 7, 14, 8, 7, 0xc78372, "Solid"),
        new Element(102, "No", "Nobelium", 3, 7, 15, 8, 7, 0xc78372, "Solid"),
        new Element(103, "Lr", "Lawrencium", 3, 7, 16, 8, 7, 0xc78372, "Solid"),
        new Element(104, "Rf", "Rutherfordium",4, 7, 3, 6, 7, 0xc78372, "Unknown"),
        new Element(105, "Db", "Dubnium",5, 7, 4, 6, 7, 0xc78372, "Unknown"),
        new Element(106, "Sg", "Seaborgium",6, 7, 5, 6, 7, 0xc78372, "Unknown"),
        new Element(107, "Bh", "Bohrium",7, 7, 6, 6, 7, 0xc78372, "Unknown"),
        new Element(108, "Hs", "Hassium",8, 7, 7, 6, 7, 0xc78372, "Unknown"),
        new Element(109, "Mt", "Meitnerium",9, 7, 8, 6, 7, 0xc78372, "Unknown"),
        new Element(110, "Ds", "Darmstadtium",10, 7, 9, 6, 7, 0xc78372, "Unknown"),
        new Element(111, "Rg", "Roentgenium", 11, 7, 10, 6, 7, 0xc78372, "Unknown"),
        new Element(112, "Cn", "Copernicium", 12, 7, 11, 6, 7, 0xc78372, "Unknown"),
        new Element(113, "Nh", "Nihonium", 13, 7, 12, 6, 7, 0xc78372, "Unknown"),
        new Element(114, "Fl", "Flerovium", 14, 7, 13, 6, 7, 0xc78372, "Unknown"),
        new Element(115, "Mc", "Moscovium", 15, 7, 14, 6, 7, 0xc78372, "Unknown"),
        new Element(116, "Lv", "Livermorium", 16, 7, 15, 6, 7, 0xc78372, "Unknown"),
        new Element(117, "Ts", "Tennessine", 17, 7, 16, 6, 7, 0xc78372, "Unknown"),
        new Element(118, "Og", "Oganesson", 18, 7, 17, 6, 7, 0xc78372, "Unknown")
    );

    /**
     * Returns the record whose atomic number is z, or null instead of throwing for any z outside 1
     * to 118. For example, get(26) reads index 25 and yields Iron, while get(0) and get(119) both
     * return null, so callers must check the result.
     */
    public static Element get(int z) {
        // The range check runs first so ALL.get never sees an index below 0 or above 117, which
        // would throw IndexOutOfBoundsException.
        return z < 1 || z > 118 ? null : ALL.get(z - 1);
    }
}
