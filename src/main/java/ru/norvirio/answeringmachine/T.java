package ru.norvirio.answeringmachine;

// for Stack
public class T {
    /**
     * NULL (0) is shared by the type codes and keys[0].
     */
    static final int NULL = 0;

    // types  for Stack
    static final int INT = 1;
    static final int FLOAT = 2;
    static final int STRING = 3;
    static final int CHAR = 4;
    static final int VAR = 5;
    static final int ARRAY = 6;
    static final int KEY = 7;
    static final int CALL = 8;
    static final int PAR = 9; 
    static final int FUNC = 10; 
    static final int PARAM = 11;
    static final int LABEL = 12;
    
    static final int ID = 13;
    static final int SYMB = 14;
    
    static final int EXPR = 15;
    static final int OPER = 16;
    static final int CALL1 = 17;
    static final int INVOKE = 18;
    static final int INVOKE1 = 19;
    static final int RES0 = 20;
    static final int IF = 21;
    static final int IFELSE = 22;
    static final int ELSE = 23;
    static final int WHILE = 24;
    static final int FOR = 25;
    static final int FOR1 = 26;
    static final int FOR2 = 27;
    static final int FOR3 = 28;
    static final int SWITCH = 29;
    static final int SWITCH1 = 30;
    static final int CASE = 31;
    static final int CASE1 = 32;
    static final int CASE2 = 33;
    static final int DEFAULT = 34;
    static final int RETURN = 35;
    
    /**
     * Codes 36 to 39 lie past the end of keys, which names only 0 to 35.
     */
    static final int RES1 = 36;
    static final int RES2 = 37;
    static final int RES3 = 38;
    static final int RES4 = 39;
        
    /**
     * Display names indexed by type code, so entry i must stay aligned with the constant whose
     * value is i.
     */
    static final String[] keys = {"Null","Int","Float","String","Char","Var","Array","Key","Call",
    	"Par","Func","Param","Label","Id","Symb","Expr","Oper","Call1",
    	"Invoke","Invoke1","Res0","If","IfElse","Else","While","For","For1",
    	"For2","For3","Switch","Switch1","Case","Case1","Case2","Default","Return",
    };
    
    // ASCII code
    static final int LF = 10;
    static final int CR = 13;
    static final int TAB = 9;
    
    // Имена операций
    static final String[] name = {
    	"nop", // 0 нет операций
    	"Label:", // 1 метка
    	"Function:", // 2
    	"const",   //3 костанта из пула
    	"load", //4 загрузить
    	"store",   //5 записать
    	"pop",   //6 убрать со стека
    	"dup",   //7 дублировать вершину стека
    	"swap",   //8 поменять местами
    	"", //9
    	"", //10
    	"index", // 11 массив
    	"aload", // 12 загрузить элемент массива
    	"astore", // 13 записать элемент массива
    	"call", // 14 обращение к функции
    	"invoke", // 15 built-in функция
    	"ret", // 16
    	"goto",   // 17 безусловный переход
    	"", // 18
    	"", // 19
    	"", // 20
    	"add",   //21 2 + 3 = 5
    	"sub",  //22 2 - 3 = -1
    	"mul",   //23 2 * 3 = 6
    	"div",   //24 6 / 2 = 3
    	"rem",   //25 12 / 10 = 2
    	"pow", //26
    	"neg",   //27 -2
    	"inc",
    	"dec",
    	"", // 30
    	"cmplt",   //31 2 < 3 => 1
    	"cmple",   //32 4 <= 5 => 1
    	"cmpgt",   //33 2 > 5 => 0
    	"cmpge",   //34 2 >= 3 => 0
    	"cmpeq",   //35 2 == 2 => 1
    	"cmpne",   //36 2 != 2 => 0
    	"and", // 37
        "or", // 38
    	"not", // 39
    	"", //40  
    	"if_case", //41
    "if_null",   //42 если == null
    "if_nonnull", 	//43 если != null 
        "if_cmpeq",   //44 если ==
        "if_cnpne", 	//45 если нет равенства <>
        "if_cmplt",   //46 если <
        "if_cmple", 	//47 если <=
        "if_cmpgt",   //48 если >
        "if_cmpge",	// 49 если >=
	};
	
	/**
	 * Indexed by built-in function number (0 to 11), as name above is indexed by operation code.
	 * The empty strings in name hold unused codes in place, so no entry in either array may be
	 * moved or removed.
	 */
	static final String[] invoke_name={
		"nop",	// 0	нет операции	
		"input",
		"play",
		"record",	//3 запись
		"pause",	//4 присоединиться к запущенной записи
		"number",	//5 звонок по номеру
		"printf",	//6
		"beep",     //7 звуки	
		"exist", 	//8 проверка существования файла
		"delete",   //9 удалить файл
		"dtmf",    //10
		"capture",   //11 захват трубки гудками
	};
}
