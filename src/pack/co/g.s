8m=m+1
9m=5
1
8ms=3
6/3.s
a
