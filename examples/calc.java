/**
 * Assigns x = 2 + 3 * 4 = 14, y = 14 * 2 + 1 = 29, then prints x.
 */
x = 2 + 3 * 4;
y = x * 2 + 1;
printf("x=%d\n", x);
