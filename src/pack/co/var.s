7RZ,0
7HT,0
7m,0
7ms,0
7s,0
7tb,0
8RZ=0
