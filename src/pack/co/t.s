9ms=3
R2000
1
8ms=4
6/4.s
a
