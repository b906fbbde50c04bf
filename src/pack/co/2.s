8ms=2
8s=21
M/l2.pak
3/m2.map,/t.png
0 2,2
<5,down,5,18
<5,down,14,3
<5,down,14,20
<5,down,24,4
<11,left,23,16
<1,down,6,8
<9,left,15,12
<2,down,24,10
I
4任务二：集齐5个金条。第五块在'雷霆号'身上。
